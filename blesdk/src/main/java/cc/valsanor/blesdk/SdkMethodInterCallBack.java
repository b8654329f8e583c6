/*
 * Each method receives the ResultBean of the matching SdkMethodInterFace call. The ZJE tests show
 * that timeouts and refusals arrive the same way: an unanswered openLock, for example, gives
 * openLockCallBack the msg 操作超时.
 */
package cc.valsanor.blesdk;

import cc.valsanor.blesdk.bean.ResultBean;

/**
 * SdkMethodInterFace各调用的结果回调，一个调用对应一个回调。
 */
public interface SdkMethodInterCallBack {

    /**
     * A device that offers no known service also ends here, with ret false.
     */
    void bleConnectCallBack(ResultBean resultBean);

    void disConnectCallBack(ResultBean resultBean);

    void getLockCodeCallBack(ResultBean resultBean);

    void getKeyCodeCallBack(ResultBean resultBean);

    void getBleInfoCallBack(ResultBean resultBean);

    void getLockStateCallBack(ResultBean resultBean);

    void setBleClockCallBack(ResultBean resultBean);

    void initKeyCallBack(ResultBean resultBean);

    void initLockCodeCallBack(ResultBean resultBean);

    void openLockCallBack(ResultBean resultBean);

    void setTaskCallBack(ResultBean resultBean);

    void readLogCallBack(ResultBean resultBean);

    void removeLogCallBack(ResultBean resultBean);
}
