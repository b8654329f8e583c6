/*
 * Carries one reply from BLEProtocol.ParseBLEByteData to ZHEJIANGDataHandler.detailData.
 * detailData acts only when returnStatus is BLE_RETURN_SUCCESS, and then hands command and content
 * to dealData.
 */
package cc.valsanor.sdk.zje.datahand;

/**
 * 蓝牙层解析结果：命令字、解析状态（BLEProtocol.BLE_RETURN_*）、内容（十六进制）。
 */
public class BleResult {
    private int command;
    private int returnStatus;
    /**
     * Hex text with two characters per byte, so dealData reads byte n at characters 2n to 2n+2.
     */
    private String content;

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    public void setReturnStatus(int returnStatus) {
        this.returnStatus = returnStatus;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
