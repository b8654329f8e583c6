/*
 * Callback contract for Bluetooth LE GATT events, reporting received bytes, discovered services,
 * completed descriptor writes and lost connections to one listener.
 */
package cc.valsanor.sdk.zje.inter;

import android.bluetooth.BluetoothGatt;

public interface BleGattCallBackInterfcae {
    /**
     * 处理返回数据
     */
    void dataResult(byte[] data);

    /**
     * 获取服务，发现失败时gatt为null
     */
    void onServicesDiscovered(BluetoothGatt gatt);

    /**
     * 写数据描述
     */
    void onDescriptorWrite();

    /**
     * 断开了连接
     */
    void deviceCloseConnect();
}
