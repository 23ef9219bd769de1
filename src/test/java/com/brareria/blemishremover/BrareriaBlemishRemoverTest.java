/*
 * Runs the edge-keeping smoothing on a small painted face and checks four things: a spot moves
 * toward the skin around it, skin and hair stay exact on both sides of their border, the input
 * bitmap is left as it was when inPlace is false, and smoothness 0 gives back the same pixels. A
 * last test checks that applying with no prepared image throws. Both tests use the one shared
 * instance.
 */
package com.brareria.blemishremover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrareriaBlemishRemoverTest {

    /**
     * The colour distance is the sum of RGB differences. SKIN to SPOT is 44+52+40 = 136, under the
     * smoothness of 200, so the two colours blend. SKIN to HAIR is 184+142+120 = 446, over 200, so
     * they never blend.
     */
    static final int SKIN = Color.rgb(224, 172, 140);
    static final int SPOT = Color.rgb(180, 120, 100);
    static final int HAIR = Color.rgb(40, 30, 20);

    // skin on the left 20 columns with a 2x2 spot at (8, 8), hair on the right 10 columns
    static Bitmap face() {
        Bitmap face = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        face.eraseColor(SKIN);
        for (int y = 0; y < 20; y++)
            for (int x = 20; x < 30; x++)
                face.setPixel(x, y, HAIR);
        for (int y = 8; y < 10; y++)
            for (int x = 8; x < 10; x++)
                face.setPixel(x, y, SPOT);
        return face;
    }

    /**
     * Runs the calls in the order the remover needs them, then calls reset so the shared singleton
     * holds no pixels from this run.
     */
    private static Bitmap smooth(Bitmap image, float smoothness) {
        BrareriaBlemishRemover remover = BrareriaBlemishRemover.getInstance();
        remover.setImage(image, false);
        remover.prepare();
        remover.applySmoothness(smoothness);
        Bitmap result = remover.getResult();
        remover.reset();
        return result;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void spotIsPulledTowardTheSkinAndEdgesStay() {
        Bitmap face = face();
        int[] before = pixels(face);
        Bitmap result = smooth(face, 200);

        assertArrayEquals(before, pixels(face));
        int spot = result.getPixel(8, 8);
        // Worked numbers at (8,8): the 7x7 window holds 4 spot pixels of weight 200 and 45 skin
        // pixels of weight 200-136 = 64. Red is (144000+645120+1840)/3680 = 214, which lies
        // between 180+10 and 224. Green works out to 161 in the same way.
        assertTrue(Color.red(spot) > Color.red(SPOT) + 10 && Color.red(spot) < Color.red(SKIN));
        assertTrue(Color.green(spot) > Color.green(SPOT) + 10);
        assertEquals(SKIN, result.getPixel(2, 2));
        // (19,15) sits next to the hair, but every hair neighbour gets a negative weight and the
        // spot is outside its window, so only skin counts.
        assertEquals(SKIN, result.getPixel(19, 15));
        assertEquals(HAIR, result.getPixel(20, 15));

        // With limit 0 no weight is positive, sumWeight stays 0, and every pixel keeps its centre
        // value.
        assertArrayEquals(before, pixels(smooth(face, 0)));
    }

    @Test(expected = IllegalStateException.class)
    public void noImageIsAnError() {
        BrareriaBlemishRemover remover = BrareriaBlemishRemover.getInstance();
        // reset nulls pixels, so the throw does not depend on which test ran first.
        remover.reset();
        remover.applySmoothness(200);
    }
}
