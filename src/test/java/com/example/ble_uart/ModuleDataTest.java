/*
 * Feeds KEY=VALUE lines from a UartModule through UartService and checks what lands in the
 * service's TankDataBundle. It covers the value type each key is stored as, which malformed lines
 * are dropped, and how a line split across notifications is joined. The @Before step connects
 * first, because the module sends nothing until a GATT link exists and TX notifications are on.
 */
package com.example.ble_uart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleDataTest extends AppHost {

    private UartModule module;
    private final Bundle bundle = UartService.TankDataBundle;

    @Before
    public void connect() {
        module = new UartModule(app, "TRAX4", "00:11:22:33:44:55");
        service.connect("00:11:22:33:44:55");
        idle();
        assertEquals(2, bundle.getInt("ConnectionState"));
    }

    @Test
    public void moduleLinesAreStoredWithTheTypeTheScreensRead() {
        // These lines go out in 20-byte notifications, so several of them straddle two
        // notifications.
        module.send("VIN=1FTFW1ET5DFC10312", "PumpRunTime=123456", "BatteryVoltage=12600", "DTCLogNumber=3",
                "ConfigPresent=1", "DTC13=0", "PumpDisconnected=1", "MainFuelLevel=55", "AuxTankPartNo=16181");

        assertEquals("1FTFW1ET5DFC10312", bundle.getString("VIN"));
        assertEquals(123456L, bundle.getLong("PumpRunTime"));
        assertEquals(12600f, bundle.getFloat("BatteryVoltage"), 0f);
        // DTCLogNumber is stored as a byte, which is why 999 is rejected in the next test.
        assertEquals(3, bundle.getByte("DTCLogNumber"));
        // "1" is stored as true and "0" as false.
        assertTrue(bundle.getBoolean("ConfigPresent"));
        // The default of true proves that an actual false was stored.
        assertFalse(bundle.getBoolean("DTC13", true));
        assertTrue(bundle.getBoolean("PumpDisconnected"));
        assertEquals(55, bundle.getInt("MainFuelLevel"));
        assertEquals(16181, bundle.getInt("AuxTankPartNo"));
    }

    @Test
    public void badLinesAreSkippedAndSplitLinesJoined() {
        // Each bad line is skipped on its own terms: "garbage" has no '=', "abc" is not a number
        // so MaxR keeps 250, 999 does not fit a byte, and "MinR=" has an empty value.
        module.send("MaxR=250", "garbage", "MaxR=abc", "DTCLogNumber=999", "MinR=");
        assertEquals(250, bundle.getInt("MaxR"));
        assertFalse(bundle.containsKey("garbage"));
        assertFalse(bundle.containsKey("DTCLogNumber"));
        assertFalse(bundle.containsKey("MinR"));

        // One line over two notifications, the second also holding the start of the next line.
        service.receive("AuxFuel".getBytes());
        // A fragment with no CR LF is held and not stored yet.
        assertFalse(bundle.containsKey("AuxFuelLevel"));
        // This completes AuxFuelLevel=40, and the trailing "MaxR=" is held for the next
        // notification.
        service.receive("Level=40\r\nMaxR=".getBytes());
        service.receive("300\r\n".getBytes());
        // Both lines count only once their CR LF arrives, so MaxR becomes 300 from the joined
        // "MaxR=" + "300".
        assertEquals(40, bundle.getInt("AuxFuelLevel"));
        assertEquals(300, bundle.getInt("MaxR"));
    }
}
