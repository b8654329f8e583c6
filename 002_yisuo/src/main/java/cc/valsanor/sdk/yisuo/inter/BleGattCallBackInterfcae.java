/*
 * Callback contract for GATT events: services discovered, descriptor written, data bytes received,
 * connection closed.
 */
package cc.valsanor.sdk.yisuo.inter;

public interface BleGattCallBackInterfcae {

    void onServicesDiscovered();

    void onDescriptorWrite();

    void dataResult(byte[] data);

    void deviceCloseConnect();
}
