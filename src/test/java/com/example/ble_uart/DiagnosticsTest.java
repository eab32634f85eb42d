/*
 * Fills the shared TankDataBundle, and in one case NewDTCData, before starting the raw-data, DTC
 * log or error screen, then reads what that screen shows. Each check starts a fresh activity, so
 * it sees every value put so far in the test. The error-screen test sets flags one at a time to
 * show which condition wins over which.
 */
package com.example.ble_uart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest extends AppHost {

    /**
     * Every screen reads this same static bundle, so each put here is seen by every screen started
     * afterwards in the test.
     */
    private final Bundle bundle = MainActivity.TankDataBundle;

    @Test
    public void rawDataScreenShowsTheModuleValues() {
        bundle.putString("VIN", "1FTFW1ET5DFC10312");
        bundle.putFloat("BatteryVoltage", 12600f);
        bundle.putLong("PumpRunTime", 3600L);
        bundle.putInt("AuxTankPartNo", 16181);
        DiagDataActivity diag = start(DiagDataActivity.class);

        assertEquals("1FTFW1ET5DFC10312", text(diag, R.id.textView36));
        // The stored 12600 shows as 12.6, the value divided by 1000.
        assertEquals("12.6", text(diag, R.id.textView44));
        assertEquals("3600", text(diag, R.id.textView37));
        assertEquals("16181", text(diag, R.id.textView73));
    }

    @Test
    public void dtcLogButtonIsEnabledOnlyWhenCodesAreLogged() {
        // With no DTCLogNumber key at all the button is disabled, just as it is for a count of 0.
        assertFalse(start(DiagDataActivity.class).findViewById(R.id.button4).isEnabled());
        bundle.putByte("DTCLogNumber", (byte) 0);
        assertFalse(start(DiagDataActivity.class).findViewById(R.id.button4).isEnabled());

        bundle.putByte("DTCLogNumber", (byte) 2);
        DiagDataActivity diag = start(DiagDataActivity.class);
        assertTrue(diag.findViewById(R.id.button4).isEnabled());
        diag.findViewById(R.id.button4).performClick();
        // A click on the enabled button starts the DTC log screen.
        assertEquals(DTCViewActivity.class.getName(), shadowOf(diag).getNextStartedActivity().getComponent().getClassName());
        // The finished screen's refresh timer is cancelled.
        assertNull(diag.timer);
    }

    @Test
    public void dtcLogScreenListsTheLoggedCodes() {
        bundle.putString("DTCLog", "11,13,21");
        // The comma-separated log becomes one "DTC n" line per code, each ending in a newline.
        assertEquals("DTC 11\nDTC 13\nDTC 21\n", text(start(DTCViewActivity.class), R.id.dtcList));
    }

    @Test
    public void errorScreenShowsTheLayoutItsFlagsSelect() {
        // The flags build up, so each later message outranks those before it: connection first,
        // then configuration, then the pump. Among codes, DTC21 wins over DTC12 and DTC13 wins
        // over both.
        assertEquals("Phone is not connected to the module. Go to the Connect/Disconnect page.", errorShown());
        bundle.putInt("ConnectionState", BluetoothProfile.STATE_CONNECTED);
        assertEquals("Module has no tank configuration. Go to Setup.", errorShown());
        bundle.putBoolean("ConfigPresent", true);
        assertEquals("No codes found", errorShown());
        MainActivity.NewDTCData.pump_disconnected = true;
        assertEquals("Pump disconnected", errorShown());
        bundle.putBoolean("DTC12", true);
        assertEquals("Sender over resistance (DTC 12)", errorShown());
        bundle.putBoolean("DTC21", true);
        assertEquals("Sender open circuit / over resistance (DTC 21)", errorShown());
        bundle.putBoolean("DTC13", true);
        assertEquals("Sender under resistance (DTC 13)", errorShown());
    }

    /**
     * Starts a new error screen on each call so that it picks up the flags set so far.
     */
    private String errorShown() {
        return text(start(Error1Activity.class), R.id.message);
    }
}
