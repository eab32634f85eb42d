/*
 * Checks the options menu and back key shared by the screens in SCREENS. Each menu item starts the
 * screen it names, Status finishes the current screen, and Diagnostics opens the error screen only
 * when there is a reason to. Quit first asks, then sends a should_finish intent that makes
 * MainActivity finish while being created. Every check starts a fresh activity.
 */
package com.example.ble_uart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppHost {

    private static final Class<?>[] SCREENS = {MainActivity.class, SetupActivity.class, DiagDataActivity.class,
            DTCViewActivity.class, Error1Activity.class, CommActivity.class};

    @Test
    public void menuItemsOpenTheScreensTheyName() {
        // A nonzero DTC code gives the Diagnostics item a reason to open Error1Activity throughout
        // this loop.
        TankData.DTC_Code = 5;
        Object[][] items = {{R.id.RawData, DiagDataActivity.class}, {R.id.Connect, CommActivity.class},
                {R.id.Setup, SetupActivity.class}, {R.id.Diagnostics, Error1Activity.class}};
        for (Class<?> screen : SCREENS) {
            for (Object[] item : items) {
                // A screen's own menu item is not checked.
                if (item[1] == screen) {
                    continue;
                }
                Activity activity = start(screen.asSubclass(Activity.class));
                shadowOf(activity).clickMenuItem((Integer) item[0]);
                Intent next = shadowOf(activity).getNextStartedActivity();
                // The screen's name is the failure message, so a miss says which screen it was on.
                assertEquals(screen.getSimpleName(), ((Class<?>) item[1]).getName(), next.getComponent().getClassName());
            }
            // Status is checked on every screen except MainActivity, where it would have nothing
            // to return to; elsewhere it finishes the screen.
            if (screen != MainActivity.class) {
                Activity activity = start(screen.asSubclass(Activity.class));
                shadowOf(activity).clickMenuItem(R.id.Status);
                assertTrue(activity.isFinishing());
            }
        }
    }

    @Test
    public void diagnosticsOpensOnlyWithACodeOrADisconnectedPump() {
        for (Class<?> screen : new Class<?>[] {MainActivity.class, SetupActivity.class, DiagDataActivity.class}) {
            Activity activity = start(screen.asSubclass(Activity.class));
            shadowOf(activity).clickMenuItem(R.id.Diagnostics);
            // With no code and the pump connected, Diagnostics starts nothing.
            assertNull(shadowOf(activity).getNextStartedActivity());
            MainActivity.NewDTCData.pump_disconnected = true;
            shadowOf(activity).clickMenuItem(R.id.Diagnostics);
            assertEquals(Error1Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // The flag is static, so it is reset before the next screen starts.
            MainActivity.NewDTCData.pump_disconnected = false;
        }
    }

    @Test
    public void quitAsksFirstThenMainActivityFinishes() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen.asSubclass(Activity.class));
            shadowOf(activity).clickMenuItem(R.id.Quit);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Nothing starts before the dialog is answered.
            assertNull(shadowOf(activity).getNextStartedActivity());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Intent quit = shadowOf(activity).getNextStartedActivity();
            // Answering yes starts MainActivity with should_finish set to true.
            assertTrue(quit.getBooleanExtra("should_finish", false));
            // Android destroys an activity that finishes in onCreate without resuming it.
            assertTrue(Robolectric.buildActivity(MainActivity.class, quit).create().get().isFinishing());
        }
    }

    @Test
    public void backLeavesEveryScreenButMain() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen.asSubclass(Activity.class));
            activity.onBackPressed();
            // The message names any screen whose back press did not finish it.
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
    }
}
