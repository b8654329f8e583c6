/*
 * In the tests, the ZJE log entries read from a lock come out as LOCK.
 */
package cc.valsanor.blesdk.bean;

/**
 * 日志来源：钥匙或锁具。
 */
public enum LogType {
    KEY,
    LOCK
}
