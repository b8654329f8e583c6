/*
 * Names each SDK operation with a label and a number; BleBase keeps the current one to route
 * replies, timeouts and the disconnect result.
 */
package cc.valsanor.sdk.hc;

/**
 * Tags are not in declaration order; setTag changes the constant for the whole process.
 */
public enum  MethodName {
    BLECONNECT("连接",1),
    BLEDISCONNECT("断开连接",2),
    GETKEYCODE("获取钥匙code",3),
    OPENDOORO("在线开门",4),
    SETTASK("下发任务",5),
    READLOCKCODE("读取锁具编码",6),
    READBLEINFO("读取设备信息",7),
    READLOG("读取日志",9),
    INITLOCKCODE("(初始化锁具)编码",8);
    private String ble;
    private int tag;
    MethodName(String ble, int tag) {
        this.ble = ble;
        this.tag = tag;
    }

    public String getBle() {
        return ble;
    }

    public void setBle(String ble) {
        this.ble = ble;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }
}
