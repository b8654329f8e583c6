/*
 * In the tests, the ZJE lock-state byte 03 decodes to OPEN.
 */
package cc.valsanor.blesdk.bean;

/**
 * 门状态
 */
public enum Door {
    SPARE,
    UNLOCK,
    CLOSE,
    OPEN,
    BREAKLOCK,
    OPENTIMEOUT,
    UNKNOWN
}
