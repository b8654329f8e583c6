/*
 * Each constant pairs a text label with an integer tag, numbered 1 through 12 in declaration
 * order. The setters change that state for every user of the constant, because each enum constant
 * is a single shared instance.
 */
package cc.valsanor.sdk.yisuo;

public enum MethodName {
    BLECONNECT("连接",1),BLEDISCONNECT("断开连接",2),GETKEYCODE("获取钥匙code",3),OPENDOORO("在线开门",4),SETTASK("下发任务",5),READLOCKCODE(
            "读取锁具编码",6),READBLEINFO("读取设备信息",7),INITLOCKCODE("(初始化锁具)编码",8),READLOG("读取日志",9),CHECKTIME("校时",10),INITKEY("初始化钥匙",11)
            ,READLOCKSTAUS("读取锁具状态",12);
    private String ble;
    private int tag;
    private MethodName(String ble,int tag){
        this.ble=ble;
        this.tag=tag;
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
