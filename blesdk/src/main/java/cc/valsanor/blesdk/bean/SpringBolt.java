/*
 * In the tests, the ZJE lock-state byte 00 decodes to POPUP.
 */
package cc.valsanor.blesdk.bean;

/**
 * 锁舌状态
 */
public enum SpringBolt {
    POPUP,
    /** 缩回 */
    RETRACT,
    UNKNOWN
}
