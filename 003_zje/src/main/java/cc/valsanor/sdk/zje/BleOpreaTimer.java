/*
 * Runnable that BleBase posts on its Handler as the timeout for the current operation. Just before
 * each post, BleBase supplies the operation name, the callback, the gatt and the data handler.
 * When the timeout runs, it reports an "操作超时" failure through the callback that matches that
 * operation, except that a connect is ended by disconnecting and a log read hands the timeout to
 * the data handler.
 */
package cc.valsanor.sdk.zje;

import android.bluetooth.BluetoothGatt;

import cc.valsanor.blesdk.SdkMethodInterCallBack;
import cc.valsanor.blesdk.bean.ResultBean;
import cc.valsanor.sdk.zje.datahand.ZHEJIANGDataHandler;

public class BleOpreaTimer implements Runnable {

    private MethodName methodName;
    private SdkMethodInterCallBack sdkMethodInterCallBack;
    private ResultBean resultBean;
    private BluetoothGatt bluetoothGatt;
    private ZHEJIANGDataHandler zhejiangDataHandler;
    public void setMethodName(MethodName methodName) {
        this.methodName = methodName;
    }

    /**
     * These values are captured when BleBase posts the timer, and run uses them rather than
     * BleBase's current fields.
     */
    public void setSdkMethodInterCallBack(SdkMethodInterCallBack sdkMethodInterCallBack, BluetoothGatt bluetoothGatt,ZHEJIANGDataHandler zhejiangDataHandler) {
        this.sdkMethodInterCallBack = sdkMethodInterCallBack;
        this.bluetoothGatt=bluetoothGatt;
        this.zhejiangDataHandler=zhejiangDataHandler;
    }

    @Override
    public void run() {
        // Nothing is reported until setSdkMethodInterCallBack has supplied a callback.
        if(sdkMethodInterCallBack==null){
            return;
        }
        resultBean = new ResultBean();
        resultBean.setRet(false);
        resultBean.setMsg("操作超时");
        switch (methodName) {
            // The connect outcome is left to the disconnect, which BleBase.deviceCloseConnect
            // reports as a failed connect.
            case BLECONNECT://蓝牙连接
                closeBleConnect();
                break;
            case OPENDOORO://开锁
                sdkMethodInterCallBack.openLockCallBack(resultBean);
                break;
            case SETTASK://设置任务
                sdkMethodInterCallBack.setTaskCallBack(resultBean);
                break;
            case READLOCKCODE://获取设备ID
                sdkMethodInterCallBack.getLockCodeCallBack(resultBean);
                break;
            case READBLEINFO://获取设备信息
                sdkMethodInterCallBack.getBleInfoCallBack(resultBean);
                break;
            case INITLOCKCODE://初始化设备id
                sdkMethodInterCallBack.initLockCodeCallBack(resultBean);
                break;
            // No failure is reported here. The data handler is flagged and finishes the read
            // itself, and nothing happens if there is no data handler.
            case READLOG:
                if(zhejiangDataHandler!=null) {
                    zhejiangDataHandler.setReadLogTimeOut(true);
                    zhejiangDataHandler.readLogTimeOut();
                }
                break;
            case INITKEY:
                sdkMethodInterCallBack.initKeyCallBack(resultBean);
                break;
            case GETLOCKSTATUS:
                sdkMethodInterCallBack.getLockStateCallBack(resultBean);
                break;
            // Operations without a case, such as CHECKTIME, GETKEYCODE and BLEDISCONNECT, time out
            // without any report.
            default:
                break;
        }

    }

    /**
     * Unlike BleBase's closeBleConnect, the no-gatt case here always reports through
     * disConnectCallBack.
     */
    private void closeBleConnect() {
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
