/*
 * Checks start-up of the main page. With permissions granted, it runs under RecognizeApplication,
 * loads the bundled index page, hides the action bar and holds one location subscription. With
 * permissions refused for good, it walks utilcode's permission activity to a refusal and checks
 * the dialog that follows. The positive button opens this app's details in system settings, the
 * negative one starts nothing, and both finish the page.
 */
package com.lanbero.moudle_recognize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.blankj.utilcode.util.UtilsTransActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class StartTest extends PageTest {

    @Test
    public void startShowsPageHidesBarAndAsksForLocation() {
        // Confirms the manifest's application class runs, so utilcode and ARouter are initialised.
        assertEquals(RecognizeApplication.class, activity.getApplication().getClass());
        assertEquals("file:///android_asset/zhedaweb/index.html", lastUrl());
        assertFalse(activity.getSupportActionBar().isShowing());
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Exactly one listener shows location registration ran once.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test
    public void permissionsRefusedForGoodOfferSettingsOrClose() {
        RecognizeMainActivity refused = refuseAll();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is addressed by this package's name.
        assertEquals("package:com.lanbero.moudle_recognize", settings.getDataString());
        assertTrue(refused.isFinishing());

        refused = refuseAll();
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(refused.isFinishing());
    }

    /**
     * 权限未授予时打开页面，在utilcode的权限页面中全部拒绝（不再询问）
     */
    private RecognizeMainActivity refuseAll() {
        // Revokes three of the permissions PageTest granted; write storage and coarse location
        // stay granted.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA",
                "android.permission.ACCESS_FINE_LOCATION");
        RecognizeMainActivity page = Robolectric.buildActivity(RecognizeMainActivity.class).setup().get();
        // Building the page with permissions missing starts utilcode's permission activity.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(UtilsTransActivity.class.getName(), ask.getComponent().getClassName());
        //只询问一次，不循环
        assertNull(shadowOf(app).getNextStartedActivity());
        //支持库与androidx的资源不能同时打包，androidx的AppCompat装不上标题栏布局，只走到onCreate（权限在此申请）
        ActivityController<UtilsTransActivity> trans = Robolectric.buildActivity(UtilsTransActivity.class, ask).create();
        // Every requested permission is answered as denied, as if the user refused all at once.
        ShadowActivity.PermissionsRequest request = shadowOf(trans.get()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        trans.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
        // Clears the queue, so the next started activity read by the test can only come from the
        // dialog button.
        shadowOf(app).clearNextStartedActivities();
        return page;
    }

    /**
     * Clicks a button on the most recent dialog, which must be showing, then flushes work posted
     * by the click.
     */
    private static void clickDialog(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        idle();
    }
}
