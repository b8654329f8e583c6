/*
 * BleBase sets this on the data handler, and its implementation cancels the pending operation
 * timer.
 */
package cc.valsanor.sdk.zje;

public interface BleHandleTimerOutListener {

    void timeOut(boolean isZHEJIANGDataHandlerDestory);
}
