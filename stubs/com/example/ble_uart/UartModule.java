/*
 * Stand-in for the auxiliary fuel tank module, a Bluetooth LE device, for runs under Robolectric's
 * Bluetooth shadows. It is not the module's firmware: it answers the phone's LE scan, takes the GATT
 * connection, offers the UART service with its RX and TX characteristics, keeps each packet the
 * phone writes to RX, and sends the lines it is given, once the phone has turned TX notifications
 * on, as notifications of at most 20 bytes through the app's own GATT callback.
 */
package com.example.ble_uart;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class UartModule {

    public final BluetoothDevice device;
    /** Each packet the phone wrote to RX, in order. */
    public final List<byte[]> written = new ArrayList<>();

    private final BluetoothAdapter adapter;
    private final BluetoothGattService service =
            new BluetoothGattService(UartService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattDescriptor cccd =
            new BluetoothGattDescriptor(UartService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public UartModule(Context context, String name, String address) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        tx.addDescriptor(cccd);
        service.addCharacteristic(new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Answers each LE scan the phone is running. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    /** Sends KEY=VALUE lines, each ended by CR LF, split over notifications of 20 bytes. */
    public void send(String... lines) {
        if (gatt == null || !Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        byte[] bytes = (String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length; i += 20) {
            byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
            tx.setValue(chunk);
            app.onCharacteristicChanged(gatt, tx, chunk);
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        // Sees the phone's writes and hands every event on to the app's callback.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                written.add(characteristic.getValue().clone());
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        // The link comes up a moment after the phone asks for it.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }
}
