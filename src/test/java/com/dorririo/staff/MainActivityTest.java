/*
 * Checks that the activity starts with the AppUpdater plugin answering getAppInfo with version 1
 * ("1.0"), the package name and Android version 35.
 */
package com.dorririo.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithAppUpdaterAndAnswersGetAppInfo() throws Exception {
        // With a null stream AppHost prints nothing, and call runs the main looper until this
        // answer arrives.
        JSONObject answer = new AppHost(null).call("getAppInfo", new JSONObject());
        assertTrue(answer.toString(), answer.getBoolean("success"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals(1, data.getLong("versionCode"));
        assertEquals("1.0", data.getString("versionName"));
        assertEquals("com.dorririo.staff", data.getString("packageName"));
        assertEquals(35, data.getInt("androidVersion"));
    }
}
