/*
 * Lists the SDK operations, each with a Chinese label and an integer tag from 1 to 12 in
 * declaration order.
 */
package cc.valsanor.sdk.zje;

public enum MethodName {
    /**
     * 连接
     */
    BLECONNECT("连接",1),
    /**
     * 断开连接
     */
    BLEDISCONNECT("断开连接",2),
    /**
     * 获取钥匙code
     */
    GETKEYCODE("获取钥匙code",3),
    /**
     * 在线开门
     */
    OPENDOORO("在线开门",4),
    /**
     * 下发任务命令
     */
    SETTASK("下发任务",5),
    /**
     * 读取锁具编码
     */
    READLOCKCODE("读取锁具编码",6),
    /**
     * 读取蓝牙设备信息
     */
    READBLEINFO("读取设备信息",7),
    /**
     * 初始化锁具编码
     */
    INITLOCKCODE("(初始化锁具)编码",8),
    /**
     * 读取日志
     */
    READLOG("读取日志",9),
    /**
     * 校时
     */
    CHECKTIME("校时",10),
    /**
     * 初始化钥匙
     */
    INITKEY("初始化钥匙",11),
    /**
     * 获取锁具状态
     */
    GETLOCKSTATUS("获取锁具状态",12);

    private String ble;
    private int tag;

    MethodName(String ble, int tag) {
        this.ble = ble;
        this.tag = tag;
    }

    public String getBle() {
        return ble;
    }

    /**
     * Enum constants are shared singletons, so this changes the label for every user of the
     * constant while the process runs.
     */
    public void setBle(String ble) {
        this.ble = ble;
    }

    public int getTag() {
        return tag;
    }

    /**
     * Changes the tag of the shared constant, so tags may then no longer run 1 to 12.
     */
    public void setTag(int tag) {
        this.tag = tag;
    }
}
