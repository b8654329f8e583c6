/*
 * Runnable that BleBase posts on a Handler as an operation timeout; when it runs, it reports a
 * failure to the callback of the method recorded at post time.
 */
package cc.valsanor.sdk.hc;

import cc.valsanor.blesdk.SdkMethodInterCallBack;
import cc.valsanor.blesdk.bean.ResultBean;

public class BleOpreaTimer implements Runnable {
    /**
     * Both fields are set by BleBase.startTimer before each post.
     */
    private MethodName methodName;
    private SdkMethodInterCallBack sdkMethodInterCallBack;

    private ResultBean resultBean;
    public void setMethodName(MethodName methodName) {
        this.methodName = methodName;
    }

    public void setSdkMethodInterCallBack(SdkMethodInterCallBack sdkMethodInterCallBack) {
        this.sdkMethodInterCallBack = sdkMethodInterCallBack;
    }

    @Override
    public void run() {
        // Without a callback, the timeout does nothing.
        if(sdkMethodInterCallBack==null){
            return;
        }
        // A new result object is built on each run.
        resultBean=new ResultBean();
        resultBean.setRet(false);
        resultBean.setMsg("操作超时");
        // Reports "操作超时" with ret false by method; BLEDISCONNECT, GETKEYCODE, SETTASK and READLOG
        // have no case, so their timeouts report nothing.
        switch (methodName){
            case BLECONNECT:
                sdkMethodInterCallBack.bleConnectCallBack(resultBean);
                break;
            case READLOCKCODE:
                sdkMethodInterCallBack.getLockCodeCallBack(resultBean);
                break;
            case OPENDOORO:
                sdkMethodInterCallBack.openLockCallBack(resultBean);
                break;
            case INITLOCKCODE:
                sdkMethodInterCallBack.initLockCodeCallBack(resultBean);
                break;
            case READBLEINFO:
                sdkMethodInterCallBack.getBleInfoCallBack(resultBean);
                break;
        }

    }
}
