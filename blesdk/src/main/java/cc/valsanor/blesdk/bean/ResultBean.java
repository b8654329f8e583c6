/*
 * The type of obj depends on the call: a String code, BleInfoEntity, LockStateEntity or a List of
 * LogEntity. A timed-out log read still carries the logs read so far.
 */
package cc.valsanor.blesdk.bean;

/**
 * 回调结果：ret是否成功，msg说明，obj返回的数据。
 */
public class ResultBean {
    private String msg;
    private boolean ret;
    private Object obj;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isRet() {
        return ret;
    }

    public void setRet(boolean ret) {
        this.ret = ret;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }
}
