/*
 * One entry of the List that readLog reports as obj. The ZJE test expects lockId from the code in
 * the log frame, userId 0001, type LOCK, and success from the outcome byte.
 */
package cc.valsanor.blesdk.bean;

import java.util.Date;

/**
 * 一条开门日志。
 */
public class LogEntity {
    private Date actionDate;
    private String lockId;
    private String userId;
    private LogType logType;
    /**
     * A primitive, so it reads false until set.
     */
    private boolean success;

    public Date getActionDate() {
        return actionDate;
    }

    public void setActionDate(Date actionDate) {
        this.actionDate = actionDate;
    }

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public LogType getLogType() {
        return logType;
    }

    public void setLogType(LogType logType) {
        this.logType = logType;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
