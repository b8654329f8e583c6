/*
 * In the tests, the ZJE lock-state byte 01 decodes to OFF.
 */
package cc.valsanor.blesdk.bean;

/**
 * 门磁状态
 */
public enum DoorSensor {
    ON,
    OFF,
    UNKNOWN
}
