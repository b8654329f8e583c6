/*
 * Receives the info text of a '~' answer whose revStatus was 1, from
 * ZHEJIANGDataHandler.detailData.
 */
package cc.valsanor.sdk.zje.gattcalll;

/**
 * Receives the firmware information the module answered.
 */
public interface OnFirmVersionCallBackListener {
    void onFirmVersionCallBack(String firmVersion);
}
