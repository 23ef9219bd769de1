/*
 * Robolectric tests of ConfigHelper: each case sets the config text through TestSupport, builds a
 * helper on the test context and idles until loading ends. It then checks getParam and the params
 * stored on the device. The cases cover replaced values, a config URL that leads nowhere, and a
 * config that names a further config URL.
 */
package com.brareria.iacr.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brareria.iacr.activities.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigHelperTest {

    private ConfigHelper load() {
        ConfigHelper config = new ConfigHelper(TestSupport.context());
        // Loading completes only while the looper runs, so params are read after idle().
        TestSupport.idle();
        return config;
    }

    @Test
    public void remoteConfigReplacesAndStoresParams() throws Exception {
        TestSupport.useConfig("PARAM_RELEASED_VERSION_NUM=3\nPARAM_IS_AD_ENABLED=0\n");
        ConfigHelper config = load();
        assertEquals("3", config.getParam("PARAM_RELEASED_VERSION_NUM"));
        assertEquals("3", TestSupport.storedParam("PARAM_RELEASED_VERSION_NUM"));
        assertEquals("0", TestSupport.storedParam("PARAM_IS_AD_ENABLED"));
    }

    @Test
    public void unreachableConfigKeepsDefaultsAndStoresNothing() throws Exception {
        // The stored config URL points to a missing file, so the helper finds nothing to load.
        TestSupport.useConfig("");
        TestSupport.storeParam("PARAM_CONFIG_FILE_URL", "file:/nowhere/config.properties");
        ConfigHelper config = load();
        // The default "1" remains and nothing is stored, so a failed load leaves the stored params
        // empty.
        assertEquals("1", config.getParam("PARAM_RELEASED_VERSION_NUM"));
        assertNull(TestSupport.storedParam("PARAM_RELEASED_VERSION_NUM"));
    }

    @Test
    public void anotherConfigUrlIsFollowedOnce() throws Exception {
        // useConfig returns the location of the config it sets, and the second config is the one
        // that names this location. This first-written config points on to a third file that does
        // not exist.
        String second = TestSupport.useConfig(
                "PARAM_CONFIG_FILE_URL=file:/nowhere/third.properties\nPARAM_RETRY_TIME_TO_AD=5\n");
        TestSupport.useConfig("PARAM_CONFIG_FILE_URL=" + second + "\nPARAM_RELEASED_VERSION_NUM=2\n");
        ConfigHelper config = load();
        // Values from both files are merged: version 2 comes from the first file read and retry
        // time 5 from the file it points to. The missing third file is not required.
        assertEquals("2", config.getParam("PARAM_RELEASED_VERSION_NUM"));
        assertEquals("5", config.getParam("PARAM_RETRY_TIME_TO_AD"));
        assertEquals("5", TestSupport.storedParam("PARAM_RETRY_TIME_TO_AD"));
    }
}
