package cc.valsanor.sdk.zje;

/**
 * 类型（锁具、钥匙）
 */
public enum BleType {
    //锁具
    BLE_LOCK,
    //钥匙
    BLE_KEY
}
