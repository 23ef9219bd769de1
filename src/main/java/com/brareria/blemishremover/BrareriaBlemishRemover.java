package com.brareria.blemishremover;

import android.graphics.Bitmap;

/**
 * Skin smoothing that hides blemishes and keeps edges. Each pixel becomes a weighted mean of its
 * neighbours in a small window; a neighbour weighs the smoothness less its colour distance from
 * the pixel (the sum of the RGB differences), so neighbours farther than the smoothness do not
 * count. A small spot on even skin is pulled toward the skin, while strong edges stay sharp, and
 * smoothness 0 leaves the image as it is.
 */
public class BrareriaBlemishRemover {

    /**
     * The window spans RADIUS pixels each side, so up to 7 x 7 = 49 neighbours including the pixel
     * itself.
     */
    private static final int RADIUS = 3;

    /**
     * One shared instance holds the state of one run at a time, so runs must not overlap.
     */
    private static BrareriaBlemishRemover instance;

    private Bitmap image;
    private boolean inPlace;
    private int width;
    private int height;
    private int[] pixels;
    private int[] smoothed;

    public static synchronized BrareriaBlemishRemover getInstance() {
        if (instance == null)
            instance = new BrareriaBlemishRemover();
        return instance;
    }

    /**
     * With inPlace false the image stays untouched and the result is a new bitmap.
     */
    public void setImage(Bitmap image, boolean inPlace) {
        this.image = image;
        this.inPlace = inPlace;
    }

    public void prepare() {
        if (image == null)
            throw new IllegalStateException("No image set");
        width = image.getWidth();
        height = image.getHeight();
        // The pixels are read once here, and applySmoothness reads only this copy, so each run
        // starts from the original whatever smoothness ran before.
        pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        smoothed = new int[pixels.length];
    }

    public void applySmoothness(float smoothness) {
        if (pixels == null)
            throw new IllegalStateException("No image prepared");
        // Truncates, so 0.9 gives 0. At 0 or below no weight is positive and every pixel keeps its
        // own value.
        int limit = (int) smoothness;
        for (int y = 0; y < height; y++) {
            // The window is clipped at the borders, so edge pixels average fewer neighbours.
            int top = Math.max(0, y - RADIUS), bottom = Math.min(height - 1, y + RADIUS);
            for (int x = 0; x < width; x++) {
                int left = Math.max(0, x - RADIUS), right = Math.min(width - 1, x + RADIUS);
                int center = pixels[y * width + x];
                int cr = (center >> 16) & 0xFF, cg = (center >> 8) & 0xFF, cb = center & 0xFF;
                int sumR = 0, sumG = 0, sumB = 0, sumWeight = 0;
                for (int ny = top; ny <= bottom; ny++) {
                    for (int nx = left; nx <= right; nx++) {
                        int p = pixels[ny * width + nx];
                        int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                        // With limit 200, skin (224,172,140) and spot (180,120,100) differ by 44 +
                        // 52 + 40 = 136, so each weighs 64 toward the other, while the pixel
                        // itself always weighs the full 200.
                        int weight = limit - Math.abs(r - cr) - Math.abs(g - cg) - Math.abs(b - cb);
                        if (weight > 0) {
                            sumR += weight * r;
                            sumG += weight * g;
                            sumB += weight * b;
                            sumWeight += weight;
                        }
                    }
                }
                // Happens only when limit is 0 or below, since the pixel's own weight is then
                // limit itself.
                if (sumWeight == 0) {
                    smoothed[y * width + x] = center;
                } else {
                    // Adding half the weight rounds to the nearest value instead of truncating.
                    int half = sumWeight / 2;
                    // Alpha comes from the centre pixel alone.
                    smoothed[y * width + x] = (center & 0xFF000000)
                            | ((sumR + half) / sumWeight) << 16
                            | ((sumG + half) / sumWeight) << 8
                            | ((sumB + half) / sumWeight);
                }
            }
        }
    }

    public Bitmap getResult() {
        if (smoothed == null)
            throw new IllegalStateException("No image prepared");
        // In place writes into the given bitmap, which must then be mutable.
        Bitmap result = inPlace ? image : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(smoothed, 0, width, 0, 0, width, height);
        return result;
    }

    // clears the per-run state, so the next run starts clean
    public void reset() {
        // Width and height stay set, but getResult throws until prepare runs again.
        image = null;
        pixels = null;
        smoothed = null;
    }

    public void release() {
        reset();
    }
}
