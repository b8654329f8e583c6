/*
 * Lets the reply handler tell BleBase to cancel its pending operation timeout.
 */
package cc.valsanor.sdk.hc;

public interface BleHandleTimerOutListener {
    public void timeOut(boolean tag);
}
