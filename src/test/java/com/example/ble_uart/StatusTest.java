/*
 * Checks that MainActivity's status screen turns the level percentages and tank sizes in
 * TankDataBundle into per-tank readouts in gallons or percent. It also checks that every screen
 * sets or clears the keep-screen-on flag from TimeOutTimer.
 */
package com.example.ble_uart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusTest extends AppHost {

    @Test
    public void statusScreenShowsEachTankInTheChosenUnits() {
        MainActivity.TankDataBundle.putInt("MainFuelLevel", 50);
        MainActivity.TankDataBundle.putInt("MainFuelTankSize", 30);
        MainActivity.TankDataBundle.putInt("AuxFuelLevel", 25);
        MainActivity.TankDataBundle.putInt("AuxTankSize", 40);
        MainActivity main = start(MainActivity.class);

        assertEquals("FUEL STATUS", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        assertNotNull(main.mFuelGauge);
        // A level of 50 gives a fraction of 0.5.
        assertEquals(0.5f, MainActivity.MainPercentFull, 0f);
        // The gallon readouts are the level percentage times the tank size: 50% of 30 gives 15 and
        // 25% of 40 gives 10.
        assertEquals("MAIN 15 gal", text(main, R.id.mainLevel));
        assertEquals("AUX 10 gal", text(main, R.id.auxLevel));

        // Keys the module has not sent again keep their values.
        MainActivity.TankDataBundle.clear();
        TankData.TankDisplayUnits = 1;
        main.UpdateStatus();
        assertEquals("MAIN 50 %", text(main, R.id.mainLevel));
        assertEquals("AUX 25 %", text(main, R.id.auxLevel));
        // The aux size read before the clear is still 40.
        assertEquals(40, TankData.AuxFuelTankSize);
    }

    @Test
    public void everyScreenKeepsTheScreenOnUntilTheTimeOutPasses60() throws InterruptedException {
        MainActivity.TankDataBundle.putInt("ConnectionState", BluetoothProfile.STATE_CONNECTED);
        Activity[] screens = {start(MainActivity.class), start(SetupActivity.class), start(DiagDataActivity.class),
                start(DTCViewActivity.class), start(Error1Activity.class), start(CommActivity.class)};
        // 61 must leave the flag off and 60 must turn it on, which places the boundary at 60
        // inclusive.
        for (int timeOut : new int[] {61, 60}) {
            MainActivity.TankDataBundle.putInt("TimeOutTimer", timeOut);
            // The screens pick up the new value only after real time passes; idle then runs
            // whatever has come due.
            Thread.sleep(1500);
            idle();
            for (Activity screen : screens) {
                boolean on = (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
                // The message names the screen and the timeout that failed.
                assertEquals(screen.getClass().getSimpleName() + " at " + timeOut, timeOut <= 60, on);
            }
        }
    }
}
