/*
 * Exercises SetupActivity, where the auxiliary tank part, main tank size and MPG are chosen and
 * sent. It checks how stored settings fill the form, how resuming replaces the screen timer and
 * how the tank spinner moves between its lists. It also checks that a send builds the TD0 packet,
 * which MainActivity's timer task writes to the module exactly once. Refusals are covered too: bad
 * input gives a toast, no link gives a warning, and leaving a custom tank waits on a confirmation
 * dialog.
 */
package com.example.ble_uart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupTest extends AppHost {

    private final Bundle bundle = MainActivity.TankDataBundle;

    @Test
    public void setupShowsTheStoredTankSizesMpgAndUnits() {
        bundle.putBoolean("ConfigPresent", true);
        bundle.putInt("AuxTankPartNo", 16181);
        bundle.putInt("MainFuelTankSize", 26);
        bundle.putByte("MilesPerGallon", (byte) 15);
        // 1 selects percent display, shown by use_pct being checked; clicking use_gallons sets it
        // back to 0.
        TankData.TankDisplayUnits = 1;
        start(MainActivity.class);
        SetupActivity setup = start(SetupActivity.class);

        assertEquals("16181", setup.spinner.getSelectedItem());
        assertEquals("26", text(setup, R.id.editText));
        assertEquals("15", text(setup, R.id.editText2));
        assertTrue(((RadioButton) setup.findViewById(R.id.use_pct)).isChecked());

        setup.findViewById(R.id.use_gallons).performClick();
        assertEquals(0, TankData.TankDisplayUnits);
    }

    @Test
    public void resumingReplacesTheScreenTimer() {
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
        Timer first = controller.get().timer;
        // Pausing and resuming cancels the timer made on the first resume and creates a new one.
        controller.pause().resume();
        // A cancelled Timer takes no more tasks.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            public void run() {}
        }, 1000));
        // Stops the replacement timer so it does not keep firing after the test.
        controller.get().stoptimertask();
    }

    @Test
    public void tankListNavigatesLegacyMainAndCustom() {
        SetupActivity setup = start(SetupActivity.class);
        // Selecting "Legacy" switches the list and lands on 10265; "Main" lands on 16063.
        select(setup, "Legacy");
        assertEquals("10265", setup.spinner.getSelectedItem());
        select(setup, "Main");
        assertEquals("16063", setup.spinner.getSelectedItem());

        bundle.putBoolean("ConfigPresent", true);
        bundle.putInt("AuxTankPartNo", 12345);
        // A stored part number that appears in no list is shown as "Custom".
        SetupActivity custom = start(SetupActivity.class);
        assertEquals("Custom", custom.spinner.getSelectedItem());
    }

    @Test
    public void sendBuildsTheTd0PacketAndMainActivityDeliversItOnce() {
        UartModule module = new UartModule(app, "TRAX4", "00:11:22:33:44:55");
        MainActivity main = start(MainActivity.class);
        service.connect("00:11:22:33:44:55");
        idle();
        SetupActivity setup = start(SetupActivity.class);
        select(setup, "16063");
        ((EditText) setup.findViewById(R.id.editText)).setText("26");
        ((EditText) setup.findViewById(R.id.editText2)).setText("15");
        setup.findViewById(R.id.send).performClick();
        // Send only finishes the screen; the module receives the packet later, from MainActivity's
        // timer task.
        assertTrue(setup.isFinishing());

        // Two ticks with a single write show that the packet is delivered once and not resent on
        // the next tick.
        for (int tick = 0; tick < 2; tick++) {
            main.initializeTimerTask();
            main.timerTask.run();
            idle();
        }
        assertEquals(1, module.written.size());
        byte[] packet = module.written.get(0);
        // 70 gallons: 18 + 2 * 70 bytes.
        assertEquals(158, packet.length);
        // After the TD0 tag come a zero, the entered size 26 and 70, the gallon count the length
        // comment uses; "1, 44" is the two-byte big-endian value 300 (1 * 256 + 44).
        assertArrayEquals(new byte[] {'T', 'D', '0', 0, 26, 70, 1, 44, 30, 1, 44}, Arrays.copyOf(packet, 11));
        // Byte 153, the last before the checksum, is the entered MPG, 15.
        assertArrayEquals(new byte[] {0, 30, 62, (byte) 191, 15}, Arrays.copyOfRange(packet, 149, 154));
        // The checksum covers bytes 0 to 153, read as unsigned.
        int sum = 0;
        for (int i = 0; i < 154; i++) {
            sum += packet[i] & 0xFF;
        }
        // The big-endian value in bytes 154 and 155 is 65536 minus that sum; a sum of 10000 would
        // give 55536, stored as 216 and 240.
        assertEquals(65536 - sum, (packet[154] & 0xFF) * 256 + (packet[155] & 0xFF));
        // 158 bytes is 154 of data, 2 of checksum and CR LF.
        assertArrayEquals(new byte[] {13, 10}, Arrays.copyOfRange(packet, 156, 158));
    }

    @Test
    public void sendRefusesAnEmptyOrTooLargeSizeAndAnEmptyMpg() {
        // Marking the link as connected lets the send reach the input checks instead of the
        // not-connected warning.
        bundle.putInt("ConnectionState", BluetoothProfile.STATE_CONNECTED);
        SetupActivity setup = start(SetupActivity.class);
        EditText size = setup.findViewById(R.id.editText);
        size.setText("");
        setup.findViewById(R.id.send).performClick();
        assertEquals("You did not enter a valid tank size", ShadowToast.getTextOfLatestToast());

        size.setText("100");
        // The size field keeps only two characters, so "100" becomes "10".
        assertEquals("10", size.getText().toString());

        ((EditText) setup.findViewById(R.id.editText2)).setText("");
        setup.findViewById(R.id.send).performClick();
        assertEquals("You did not enter a valid MPG", ShadowToast.getTextOfLatestToast());
        // A refused send builds no packet and leaves the screen open.
        assertNull(SetupActivity.RXArray);
        assertFalse(setup.isFinishing());
    }

    @Test
    @LooperMode(LooperMode.Mode.LEGACY)
    public void sendWhileNotConnectedWarnsAndDeliversNothing() {
        UartModule module = new UartModule(app, "TRAX4", "00:11:22:33:44:55");
        MainActivity main = start(MainActivity.class);
        SetupActivity setup = start(SetupActivity.class);
        setup.findViewById(R.id.send).performClick();

        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Phone is not connected to Module."));
        // Along with the warning, the screen starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        main.initializeTimerTask();
        main.timerTask.run();
        // Running MainActivity's timer task writes nothing, because no packet was built.
        assertTrue(module.written.isEmpty());
    }

    @Test
    @LooperMode(LooperMode.Mode.LEGACY)
    public void leavingACustomTankAsksFirstAndSendsNothingUnlessConfirmed() {
        // Part 12345 is in no list, so the screen opens on Custom; choosing Main and sending must
        // then ask before the custom tank is replaced.
        bundle.putBoolean("ConfigPresent", true);
        bundle.putInt("AuxTankPartNo", 12345);
        bundle.putInt("ConnectionState", BluetoothProfile.STATE_CONNECTED);
        SetupActivity setup = start(SetupActivity.class);
        select(setup, "Main");
        assertEquals("16063", setup.spinner.getSelectedItem());
        setup.findViewById(R.id.send).performClick();

        assertEquals("Erasing Custom Tank", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The dialog has not been answered "Yes", so nothing is built.
        assertNull(SetupActivity.RXArray);
        // SetupCompleted also stays false until "Yes" is chosen.
        assertFalse(MainActivity.SetupCompleted);
        // Back answers "No": its message is what ends the nested loop.
        assertThrows(RuntimeException.class, ShadowAlertDialog.getLatestAlertDialog()::onBackPressed);
    }

    /**
     * Selects the spinner entry whose label equals item; with duplicate labels the last one wins,
     * and with no match the selection is left unchanged. idle then runs the selection's follow-up
     * work.
     */
    private static void select(SetupActivity setup, String item) {
        for (int i = 0; i < setup.spinner.getCount(); i++) {
            if (setup.spinner.getItemAtPosition(i).equals(item)) {
                setup.spinner.setSelection(i);
            }
        }
        idle();
    }
}
