/*
 * Timeout action that BleBase posts on its Handler: when it runs, it reports an "操作超时" failure to
 * the callback matching the operation captured when the timer was armed. A timed-out connect
 * instead disconnects the captured gatt, and a timed-out log read is handed to the data handler.
 * The setters must be called before posting, as BleBase.startTimer does.
 */
package cc.valsanor.sdk.yisuo;

import android.bluetooth.BluetoothGatt;

import cc.valsanor.blesdk.SdkMethodInterCallBack;
import cc.valsanor.blesdk.SdkMethodInterFace;
import cc.valsanor.blesdk.bean.ResultBean;
import cc.valsanor.sdk.yisuo.datahand.YISUODataHander;

public class BleOpreaTimer implements Runnable {

    private SdkMethodInterCallBack sdkMethodInterCallBack;
    private SdkMethodInterFace sdkMethodInterFace;
    private MethodName methodName;
    private ResultBean resultBean;
    private BluetoothGatt bluetoothGatt;
    private YISUODataHander yisuoDataHander;

    public void setMethodName(MethodName methodName) {
        this.methodName = methodName;
    }

    public void setSdkMethodInterCallBack(SdkMethodInterCallBack sdkMethodInterCallBack, BluetoothGatt bluetoothGatt,YISUODataHander yisuoDataHander) {
        this.sdkMethodInterCallBack = sdkMethodInterCallBack;
        this.bluetoothGatt = bluetoothGatt;
        this.yisuoDataHander = yisuoDataHander;
    }

    @Override
    public void run() {
        // Nothing is reported until a callback has been set.
        if (sdkMethodInterCallBack == null) return;
        resultBean = new ResultBean();
        resultBean.setRet(false);
        resultBean.setMsg("操作超时");
        // methodName must be non-null. Methods not listed produce no callback.
        switch (methodName) {
            case BLECONNECT:
                closeBleConnect();
                break;
            case READLOCKCODE:
                sdkMethodInterCallBack.getLockCodeCallBack(resultBean);
                break;
            case OPENDOORO:
                sdkMethodInterCallBack.openLockCallBack(resultBean);
                break;
            case SETTASK:
                sdkMethodInterCallBack.setTaskCallBack(resultBean);
                break;
            case READBLEINFO:
                sdkMethodInterCallBack.getBleInfoCallBack(resultBean);
                break;
            case READLOG:
                // The flag is set before readLogTimeOut is called; with no data handler nothing is
                // reported.
                if(yisuoDataHander!=null){
                    yisuoDataHander.setReadLogTimeOut(true);
                    yisuoDataHander.readLogTimeOut();
                }

                break;
            case INITLOCKCODE:
                sdkMethodInterCallBack.initLockCodeCallBack(resultBean);
                break;
            case INITKEY:
                sdkMethodInterCallBack.initKeyCallBack(resultBean);
                break;
            case READLOCKSTAUS:
                sdkMethodInterCallBack.getLockStateCallBack(resultBean);
                break;
            default:
                break;
        }
    }

    private void closeBleConnect() {
        // Uses the gatt captured when the timer was armed; with none, the failure goes to the
        // disconnect callback.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        } else {
            resultBean = new ResultBean();
            resultBean.setMsg("gatt异常，蓝牙断开");
            resultBean.setRet(false);
            sdkMethodInterCallBack.disConnectCallBack(resultBean);
        }
    }
}
