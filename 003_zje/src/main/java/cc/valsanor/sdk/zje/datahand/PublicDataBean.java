/*
 * Holds one parsed '~' firmware answer for ZHEJIANGDataHandler.detailData, which reads only
 * revStatus and info. It passes info to the firmware listener only when revStatus is 1, so every
 * other field serves only the parser that builds the bean.
 */
package cc.valsanor.sdk.zje.datahand;

/**
 * 通信层（~...回车）数据包：版本、地址、命令、长度、信息、校验和、返回码，revStatus为解析状态（1正确）。
 */
public class PublicDataBean {
    private String version;
    private String address;
    private String commandID1;
    private String commandID2;
    private String length;
    private String info;
    private String checkSum;
    private String RTN;
    /**
     * Stays 0 unless the parser sets it, so a bean that was never marked is treated as rejected.
     */
    private int revStatus;

    /**
     * Leaves every text field null and revStatus 0 until the setters run.
     */
    public PublicDataBean() {
    }

    /**
     * Fills the packet fields but leaves revStatus at 0, so the parser still has to call
     * setRevStatus for the answer to be accepted.
     */
    public PublicDataBean(String version, String address, String commandID1, String commandID2, String length,
                          String info, String checkSum, String RTN) {
        this.version = version;
        this.address = address;
        this.commandID1 = commandID1;
        this.commandID2 = commandID2;
        this.length = length;
        this.info = info;
        this.checkSum = checkSum;
        this.RTN = RTN;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setRTN(String RTN) {
        this.RTN = RTN;
    }

    public int getRevStatus() {
        return revStatus;
    }

    public void setRevStatus(int revStatus) {
        this.revStatus = revStatus;
    }
}
