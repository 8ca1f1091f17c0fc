package com.lanbero.moudle_recognize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsPageHidesBarAndAsksForLocation() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(RecognizeApplication.class, app.getClass());
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        RecognizeMainActivity activity = Robolectric.buildActivity(RecognizeMainActivity.class).setup().get();

        assertEquals("file:///android_asset/zhedaweb/index.html", Pages.lastUrl(activity));
        assertFalse(activity.getSupportActionBar().isShowing());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
    }
}
