/*
 * After connect, the GATT callback stores each connection state in the bundle, discovers services
 * once connected and turns on notifications from the TX characteristic. Each notified value goes
 * to receive, which splits the byte stream into CR LF lines that store parses as KEY=VALUE entries
 * with a type per key. Writes go the other way, through the RX characteristic. Screens bind
 * through LocalBinder to call connect, disconnect and writeRXCharacteristic, while the static
 * bundle lets them read values without binding.
 */
package com.example.ble_uart;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Bluetooth LE UART link to the module. What the module reports is stored in TankDataBundle, the
 * bundle every screen reads.
 */
public class UartService extends Service {

    public static final String TAG = "UartService";
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The phone writes to RX; the module notifies on TX.
     */
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The standard Client Characteristic Configuration descriptor, which turns notifications on at
     * the module.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Static, so the bundle outlives any one service or screen; MainActivity holds the same
     * object.
     */
    public static Bundle TankDataBundle = new Bundle();

    /**
     * Null until connect and again after close; at most one connection is held.
     */
    private BluetoothGatt mBluetoothGatt;
    /** Bytes of the line the module is sending, until its CR LF arrives. */
    private final StringBuilder mLine = new StringBuilder();
    private final IBinder mBinder = new LocalBinder();

    /**
     * Hands back the service object itself, so binding gives direct method calls within the app's
     * process.
     */
    public class LocalBinder extends Binder {
        UartService getService() {
            return UartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Releases any open GATT connection when the service is destroyed.
        close();
        super.onDestroy();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "Connection state " + newState);
            // newState is a BluetoothProfile state from 0 to 3, the same index CommActivity uses
            // for its state names.
            TankDataBundle.putInt("ConnectionState", newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services can only be discovered once the link is up.
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(RX_SERVICE_UUID);
            // Both failure cases stop here, before any characteristic is looked up.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Log.w(TAG, "No UART service found");
                return;
            }
            BluetoothGattCharacteristic tx = service.getCharacteristic(TX_CHAR_UUID);
            // Enabling locally only lets this side deliver notifications; the descriptor write
            // below asks the module to send them.
            gatt.setCharacteristicNotification(tx, true);
            BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                // Only TX values feed the line buffer.
                receive(characteristic.getValue());
            }
        }
    };

    public boolean connect(String address) {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || address == null) {
            return false;
        }
        // Drops any earlier connection and any half-received line so old bytes cannot prefix the
        // new link's first line.
        close();
        mLine.setLength(0);
        // Set right away so screens show Connecting before the first callback.
        TankDataBundle.putInt("ConnectionState", BluetoothProfile.STATE_CONNECTING);
        // autoConnect false makes a direct connection attempt to this address.
        mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Only the link is dropped; the GATT object remains until close, and the state
            // callback reports the disconnect.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /** Sends the bytes to the module in one write of the RX characteristic. */
    public void writeRXCharacteristic(byte[] value) {
        // A null GATT and a missing UART service are both treated as not connected.
        BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(RX_SERVICE_UUID);
        if (service == null) {
            Log.w(TAG, "Not connected, nothing sent");
            return;
        }
        BluetoothGattCharacteristic rx = service.getCharacteristic(RX_CHAR_UUID);
        rx.setValue(value);
        // The write completes asynchronously; this method does not wait for or report its result.
        mBluetoothGatt.writeCharacteristic(rx);
    }

    /** Gathers notified bytes into lines; each line ends with CR LF and may span notifications. */
    void receive(byte[] value) {
        // Bytes are taken as ASCII.
        mLine.append(new String(value, StandardCharsets.US_ASCII));
        int end;
        // E.g. a buffer "A=1\r\nB=" stores "A=1" and keeps "B="; a later "2\r\n" completes "B=2".
        while ((end = mLine.indexOf("\r\n")) >= 0) {
            store(mLine.substring(0, end));
            mLine.delete(0, end + 2);
        }
    }

    /** Stores a KEY=VALUE line under KEY with the type the screens read it with. */
    static void store(String line) {
        // A line with no '=' is dropped.
        int eq = line.indexOf('=');
        if (eq < 0) {
            return;
        }
        // Splits at the first '=', so a value may itself contain '='; both sides are trimmed.
        String key = line.substring(0, eq).trim();
        String value = line.substring(eq + 1).trim();
        try {
            // Each key is stored with the type the screens read it with; Bundle getters return
            // their default when a key holds another type.
            switch (key) {
                case "VIN": case "BootVers": case "AppVers": case "BTVers": case "DTCLog":
                    TankDataBundle.putString(key, value);
                    break;
                case "PumpRunTime": case "EngineRunTime":
                    TankDataBundle.putLong(key, Long.parseLong(value));
                    break;
                case "BatteryVoltage":
                    TankDataBundle.putFloat(key, Float.parseFloat(value));
                    break;
                case "DTCLogNumber": case "MilesPerGallon": case "FuelRateAvailable":
                    // Byte values must lie between -128 and 127; "200" throws, is caught below,
                    // and the earlier value stays.
                    TankDataBundle.putByte(key, Byte.parseByte(value));
                    break;
                default:
                    // Matches names like DTC3 but not DTC_Code or DTCLog; any nonzero number, e.g.
                    // "2", becomes true.
                    if (key.equals("ConfigPresent") || key.equals("PumpDisconnected") || key.matches("DTC\\d+")) {
                        TankDataBundle.putBoolean(key, Integer.parseInt(value) != 0);
                    } else {
                        // Every other key is stored as an int, including the levels, tank sizes
                        // and ConnectionState-style numbers.
                        TankDataBundle.putInt(key, Integer.parseInt(value));
                    }
            }
        } catch (NumberFormatException e) {
            // Lines whose value does not parse leave the bundle unchanged.
            Log.w(TAG, "Skipped " + line);
        }
    }
}
