/*
 * Recorder appends each written chunk to the chunks list and wakes takeChunks, both under that
 * list's monitor. gatt and appCallback are set only by completeConnection, so notify and drop must
 * come after it.
 */
package cc.valsanor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a BLE lock or electronic key (the device is not rebuilt here). Under Robolectric
 * it makes a BluetoothDevice with a name and address and offers one GATT service: HC-08 (ffe0,
 * one characteristic ffe1 for both ways) or 远洲 (6e400001, write 6e400002, notify 6e400003),
 * each notify characteristic with its CCCD descriptor. After the app's bleConnect,
 * {@link #completeConnection()} completes connection, service discovery and notification set-up
 * through Robolectric's BLE shadows. It records every chunk the SDK writes, in order, delivers the
 * notification bytes its caller gives, and can drop the link. It decides no answer itself.
 */
public class BleDeviceStandIn {

    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID HC_08_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID HC_08_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID YUANZHOU_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID YUANZHOU_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID YUANZHOU_NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * takeChunks waits in wall-clock time, not looper time, and gives up after 15 s.
     */
    private static final long WAIT_MS = 15000;

    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notifyCharacteristic;
    private final List<String> chunks = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;

    /** A lock or key offering the HC-08 service. */
    public static BleDeviceStandIn hc08(String name, String address) {
        return new BleDeviceStandIn(name, address, HC_08_SERVICE, HC_08_CHARACTERISTIC, HC_08_CHARACTERISTIC);
    }

    /** A lock or key offering the 远洲 service. */
    public static BleDeviceStandIn yuanzhou(String name, String address) {
        return new BleDeviceStandIn(name, address, YUANZHOU_SERVICE, YUANZHOU_WRITE, YUANZHOU_NOTIFY);
    }

    /** A device offering the given service; write and notify may be the same characteristic. */
    public BleDeviceStandIn(String name, String address, UUID serviceUuid, UUID writeUuid, UUID notifyUuid) {
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        if (!writeUuid.equals(notifyUuid)) {
            service.addCharacteristic(new BluetoothGattCharacteristic(writeUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Answers the app's latest connectGatt: connects, lets the app discover the service and
     * subscribe to notifications. The app's own GATT callback sees each step.
     */
    public void completeConnection() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        if (gatts.isEmpty()) {
            throw new IllegalStateException("the app has not called connectGatt");
        }
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        appCallback = shadowGatt.getGattCallback();
        // The app's callback is swapped for Recorder, which sees each write first and then passes
        // it on.
        shadowGatt.setGattCallback(new Recorder());
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        shadowGatt.notifyConnection(device.getAddress());
    }

    /**
     * Waits until n chunks written by the app are not yet taken, then takes them, oldest first, as
     * upper-case hex (each chunk is what one characteristic write carried).
     */
    public List<String> takeChunks(int n) {
        long end = System.currentTimeMillis() + WAIT_MS;
        synchronized (chunks) {
            while (chunks.size() < n) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("expected " + n + " chunks from the app, got " + chunks);
                }
                try {
                    chunks.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            List<String> taken = new ArrayList<>(chunks.subList(0, n));
            chunks.subList(0, n).clear();
            return taken;
        }
    }

    /** How many chunks written by the app are not yet taken, without waiting. */
    public int untaken() {
        synchronized (chunks) {
            return chunks.size();
        }
    }

    /**
     * Delivers the given bytes (hex) to the app as one notification, then lets the main looper run
     * what is due now, as an app's running looper would (call it on the main thread).
     */
    public void notify(String hex) {
        byte[] value = new byte[hex.length() / 2];
        for (int i = 0; i < value.length; i++) {
            value[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        notifyCharacteristic.setValue(value);
        appCallback.onCharacteristicChanged(gatt, notifyCharacteristic, value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drops the link from the device's side. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Passes every GATT event on to the app's callback and records each characteristic write. */
    private class Recorder extends BluetoothGattCallback {
        /**
         * Events that Recorder does not override reach only BluetoothGattCallback's own methods,
         * never the app. Notifications bypass Recorder entirely through notify.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            appCallback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            StringBuilder hex = new StringBuilder();
            for (byte b : characteristic.getValue()) {
                hex.append(String.format("%02X", b & 0xff));
            }
            synchronized (chunks) {
                chunks.add(hex.toString());
                chunks.notifyAll();
            }
            appCallback.onCharacteristicWrite(g, characteristic, status);
        }
    }
}
