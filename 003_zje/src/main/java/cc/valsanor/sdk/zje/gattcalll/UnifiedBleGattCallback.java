/*
 * Adapts the system GATT callbacks to the one BleGattCallBackInterfcae given through
 * setBleGattCallBackInterfcae. The receiver must be set before connecting, because every
 * forwarding call uses it without a null check.
 */
package cc.valsanor.sdk.zje.gattcalll;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import cc.valsanor.sdk.zje.inter.BleGattCallBackInterfcae;

/**
 * 系统GATT回调，转给BleGattCallBackInterfcae：连接成功后发现服务，断开时通知断开，
 * 服务发现（失败时传null）、描述符写入、特征值变化各自转发。
 */
public class UnifiedBleGattCallback extends BluetoothGattCallback {

    private BleGattCallBackInterfcae bleGattCallBackInterfcae;

    public void setBleGattCallBackInterfcae(BleGattCallBackInterfcae bleGattCallBackInterfcae) {
        this.bleGattCallBackInterfcae = bleGattCallBackInterfcae;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Only the connected and disconnected states are acted on; the status argument is not
        // checked, and intermediate states are ignored.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Discovery starts here, so onServicesDiscovered follows on its own after every
            // connection.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            bleGattCallBackInterfcae.deviceCloseConnect();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed discovery reaches the receiver as a null gatt rather than as a status code.
        bleGattCallBackInterfcae.onServicesDiscovered(status == BluetoothGatt.GATT_SUCCESS ? gatt : null);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Forwarded whatever the write status was.
        bleGattCallBackInterfcae.onDescriptorWrite();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Each notification's bytes are passed on unchanged; the receiver joins split frames.
        bleGattCallBackInterfcae.dataResult(characteristic.getValue());
    }
}
