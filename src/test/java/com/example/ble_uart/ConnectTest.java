/*
 * Checks that the connect screen lists a UartModule found by its LE scan, connects when that entry
 * is clicked, and drops the link on the disconnect button. The shared TankDataBundle's
 * ConnectionState carries the state between these steps.
 */
package com.example.ble_uart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends AppHost {

    @Test
    public void connectPageFindsTheModuleConnectsAndDisconnects() throws InterruptedException {
        UartModule module = new UartModule(app, "TRAX4", "00:11:22:33:44:55");
        CommActivity comm = start(CommActivity.class);
        // The module answers only scans already registered, so it must advertise after the screen
        // has started scanning.
        module.advertise();
        idle();

        ListView list = comm.findViewById(R.id.deviceList);
        assertEquals("TRAX4\n00:11:22:33:44:55", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        idle();
        // 2 is BluetoothProfile.STATE_CONNECTED.
        assertEquals(2, MainActivity.TankDataBundle.getInt("ConnectionState"));
        // Picking a device must also stop the scan, leaving no LE scan callbacks registered.
        assertTrue(shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                .getLeScanCallbacks().isEmpty());
        Thread.sleep(1500);
        idle();
        assertEquals("Connected", text(comm, R.id.connectionState));

        comm.findViewById(R.id.disconnect).performClick();
        idle();
        // The default of -1 makes a missing key fail rather than pass as 0.
        assertEquals(0, MainActivity.TankDataBundle.getInt("ConnectionState", -1));
    }
}
