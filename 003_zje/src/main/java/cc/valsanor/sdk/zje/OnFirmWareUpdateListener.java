/*
 * Receives firmware update results as a ResultBean plus an integer type.
 */
package cc.valsanor.sdk.zje;

import cc.valsanor.blesdk.bean.ResultBean;

public interface OnFirmWareUpdateListener {
    void onFirmUpdateCallBack(ResultBean bean,int type);
}
