/*
 * Lets BleBase cancel its pending timeout when the data handler calls timeOut.
 */
package cc.valsanor.sdk.yisuo;

public interface BleHandleTimerOutListener {

    void timeOut(boolean tag);
}
