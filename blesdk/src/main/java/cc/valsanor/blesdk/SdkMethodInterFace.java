/*
 * Every call returns nothing; its outcome, including failure or timeout, comes later through the
 * matching SdkMethodInterCallBack method.
 */
package cc.valsanor.blesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Date;
import java.util.List;

/**
 * 蓝牙锁具/钥匙SDK的统一调用接口，每个厂商模块的BleBase实现它；
 * 每个调用的结果都通过SdkMethodInterCallBack中对应的回调以ResultBean返回。
 */
public interface SdkMethodInterFace {

    /**
     * In the tests, the bleConnect callback comes only after the device answers the handshake;
     * isKeyDevice is false for a lock.
     */
    void bleConnect(BluetoothDevice bluetoothDevice, Context context, String secretKey, String secretLock,
                    String userID, boolean isKeyDevice);

    void disConnect();

    void getLockCode();

    void getKeyCode();

    void getBleInfo();

    void getLockState();

    void setBleClock(Date CurrentDate);

    void initKey();

    void initLockCode(String LockCode);

    void openLock(String lockCode, Date startTim, Date endTim);

    void setTask(List<String> lockCodes, List<String> Areas, Date startTime, Date endTime, int offLineTime);

    void readLog();

    void removeLog();
}
