/*
 * Drives the app's first screens under Robolectric: the launcher activity and its timed hand-off
 * to the main menu, then the main menu's version text and its buttons. The device list button is
 * tried with RECORD_AUDIO both granted and denied, because what it opens depends on that
 * permission.
 */
package com.sysavia.tracercam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sysavia.tracercam.ListIPCamView.ListIPCamView;
import com.sysavia.tracercam.setting.TracerCamSettingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the launcher's splash, its timer, then the main menu and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashStartsMainMenuAfterItsTimer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the launcher intent from the manifest, so the test checks the declared entry
        // point rather than a class it picks itself.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(iProSecu2.class.getName(), launcher.getComponent().getClassName());
        long start = System.currentTimeMillis();
        Activity splash = Robolectric.buildActivity(iProSecu2.class, launcher).setup().get();
        assertNotNull(splash.findViewById(android.R.id.content));

        Intent next = null;
        // Waits up to 200 rounds of 50 ms, about 10 s, idling the main looper each round so posted
        // work runs. The first started intent is kept, because getNextStartedActivity removes each
        // intent it returns.
        for (int i = 0; i < 200 && (next == null || !splash.isFinishing()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = next == null ? shadowOf(splash).getNextStartedActivity() : next;
        }
        // The hand-off must not happen before 5000 ms of real time have passed.
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertEquals(iProSecuMainMenu.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainMenuShowsVersionAndOpensDeviceListWithMicrophone() {
        // With the permission granted, the button must go straight to the device list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        iProSecuMainMenu menu = Robolectric.buildActivity(iProSecuMainMenu.class).setup().get();
        // The version text must read exactly V3.5.0.
        assertEquals("V3.5.0", ((TextView) menu.findViewById(R.id.main_version)).getText().toString());

        menu.findViewById(R.id.button_enter_dvrnvr).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(ListIPCamView.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void deviceListWithoutMicrophoneShowsPermissionDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        iProSecuMainMenu menu = Robolectric.buildActivity(iProSecuMainMenu.class).setup().get();
        menu.findViewById(R.id.button_enter_dvrnvr).performClick();

        // Drains every started intent; any intent with a component would mean the list opened
        // despite the denial.
        for (Intent started; (started = shadowOf(menu).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());  // only the system's permission request
        }
        // The app's own dialog must be showing afterwards.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void settingButtonOpensTracerCameraSetup() {
        iProSecuMainMenu menu = Robolectric.buildActivity(iProSecuMainMenu.class).setup().get();
        // This button is checked without any permission being granted or denied first.
        menu.findViewById(R.id.button_enter_setting).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(TracerCamSettingView.class.getName(), next.getComponent().getClassName());
    }
}
