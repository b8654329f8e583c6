/*
 * Implements the SDK's lock operations over one GATT connection and turns its events and replies
 * into SDK callbacks. bleConnect opens the gatt under a 10 s timeout; onServicesDiscovered reports
 * success, builds a BaseSendCommand and a YISUODataHander for the connection and enables
 * notifications, and onDescriptorWrite then starts the paced sender and queues activate and bind
 * frames. Each command method records its MethodName, may arm the shared timeout, and queues
 * frames; dataResult hands every reply to the data handler under the current MethodName.
 * deviceCloseConnect tears the connection down and reports how it ended.
 */
package cc.valsanor.sdk.yisuo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;

import cc.valsanor.blesdk.SdkMethodInterCallBack;
import cc.valsanor.blesdk.SdkMethodInterFace;
import cc.valsanor.blesdk.bean.ResultBean;
import cc.valsanor.sdk.yisuo.datahand.YISUODataHander;
import cc.valsanor.sdk.yisuo.gattcalll.UnifiedBleGattCallback;
import cc.valsanor.sdk.yisuo.inter.BleGattCallBackInterfcae;
import cc.valsanor.sdk.yisuo.utils.Convert;
import cc.valsanor.sdk.yisuo.utils.LogUtils;
import cc.valsanor.sdk.yisuo.utils.publicOperate;

import java.util.Date;
import java.util.List;

/**
 * Description:蓝牙调用基类
 */
public class BleBase implements SdkMethodInterFace, BleGattCallBackInterfcae {

    /**
     * All results, timeouts included, go to this callback.
     */
    public BleBase(SdkMethodInterCallBack sdkMethodInterCallBack) {
        this.sdkMethodInterCallBack = sdkMethodInterCallBack;
    }

    private SdkMethodInterCallBack sdkMethodInterCallBack;
    private BluetoothDevice bluetoothDevice;
    private Context context;
    private String secretKey;//key
    /**
     * Default lock key; bleConnect replaces it, and initLockCode sends it twice in a row.
     */
    private String secretLock = "FFFF0A010101";//门锁key
    private String userID;
    private UnifiedBleGattCallback unifiedBleGattCallback;
    private BluetoothGatt bluetoothGatt;
    BaseSendCommand baseSendCommand;
    private ResultBean resultBean;
    private YISUODataHander mYISUODataHander;

    /**
     * 蓝牙连接
     *
     * @param bluetoothDevice        BluetoothDevice类型的蓝牙设备
     * @param context                Context类的上下文
     * @param secretKey              密钥专有字符串
     * @param secretLock             门锁厂商的钥匙
     * @param isKeyDevice            是否钥匙
     * @param userID                 用户ID扫描条形码的扩展字符串
     */
    @Override
    public void bleConnect(BluetoothDevice bluetoothDevice, Context context, String secretKey, String secretLock, String userID, boolean isKeyDevice) {

        // A log-read timeout flag from an earlier operation is cleared first, even when the
        // parameters are then rejected.
        if (mYISUODataHander != null)
            mYISUODataHander.setReadLogTimeOut(false);

        if (bluetoothDevice == null) {
            resultBean = new ResultBean();
            resultBean.setRet(false);
            resultBean.setMsg("bleDevice cannot be null");
            sdkMethodInterCallBack.bleConnectCallBack(resultBean);

            return;
        }

        // The context and all three strings must be non-null; on failure nothing is stored and no
        // gatt is opened, so any earlier connection stays as it was.
        if (context == null || secretKey == null || secretLock == null || userID == null) {
            resultBean = new ResultBean();
            resultBean.setRet(false);
            resultBean.setMsg("禁止连接的参数有空值");
            sdkMethodInterCallBack.bleConnectCallBack(resultBean);
            return;
        }
        this.bluetoothDevice = bluetoothDevice;
        this.context = context;
        this.secretKey = secretKey;
        this.secretLock = secretLock;
        this.userID = userID;
        // Set before connecting so the timeout takes the BLECONNECT branch and disconnects the new
        // gatt.
        methodName = MethodName.BLECONNECT;
        if (bluetoothGatt != null) {
            // A gatt still held from an earlier connect is closed before it is replaced.
            bluetoothGatt.close();
        }
        unifiedBleGattCallback = new UnifiedBleGattCallback();
        unifiedBleGattCallback.setBleGattCallBackInterfcae(this);
        // autoConnect is true, so Android keeps waiting for the device instead of failing fast;
        // the timer bounds how long the SDK waits.
        bluetoothGatt = bluetoothDevice.connectGatt(context, true, unifiedBleGattCallback);
        // Started once the gatt exists, so a timeout can disconnect it.
        startTimer(10 * 1000);
    }

    /**
     * 蓝牙断开
     */
    @Override
    public void disConnect() {
        if (mYISUODataHander != null)
            mYISUODataHander.setReadLogTimeOut(false);

        // BLEDISCONNECT is what makes deviceCloseConnect report the coming drop as a successful
        // disconnect.
        methodName = MethodName.BLEDISCONNECT;
        closeBleConnect();
    }

    private void closeBleConnect() {
        // Only asks the stack to disconnect; cleanup and the callback come in deviceCloseConnect.
        // With no gatt the failure is reported at once.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        } else {
            resultBean = new ResultBean();
            resultBean.setMsg("gatt异常，蓝牙断开");
            resultBean.setRet(false);
            sdkMethodInterCallBack.disConnectCallBack(resultBean);
        }
    }

    /**
     * 读取锁编号
     */
    @Override
    public void getLockCode() {
        // A true result has already reported or handled the problem, so the method just returns.
        if (checkParError()) return;
        methodName = MethodName.READLOCKCODE;
        startTimer(5 * 1000);
        baseSendCommand.write(1, ParamCommand.getInstance().getLockIDCmd());
    }

    /**
     * 获取钥匙编码
     */
    @Override
    public void getKeyCode() {
        if (checkParError()) return;
        methodName = MethodName.GETKEYCODE;
        startTimer(5 * 1000);
        baseSendCommand.write(1, ParamCommand.getInstance().getKeyIDCmd());
    }

    /**
     * 查询钥匙信息时钟，电池，固件版本号，钥匙状态
     */
    @Override
    public void getBleInfo() {
        if (checkParError()) return;

        methodName = MethodName.READBLEINFO;
        startTimer(8 * 1000);
        // Three frames under one 8 s timeout; the sender spaces them at least 300 ms apart.
        baseSendCommand.write(1, ParamCommand.getInstance().getKeyBatteryCmd());
        baseSendCommand.write(1, ParamCommand.getInstance().getKeyFirVersionCmd());
        baseSendCommand.write(1, ParamCommand.getInstance().getKeyClock());
    }

    /**
     * 读取门的状态
     */
    @Override
    public void getLockState() {
        if (checkParError()) return;
        methodName = MethodName.READLOCKSTAUS;
        startTimer(5 * 1000);
        baseSendCommand.write(1, ParamCommand.getInstance().getDoorStata());
    }

    /**
     * 校准时间
     */
    @Override
    public void setBleClock(Date CurrentDate) {
        if (checkParError()) return;
        methodName = MethodName.CHECKTIME;
        // No timeout is armed, so a missing reply produces no callback; the first two characters
        // of the formatted date are dropped before it is sent.
        String str = Convert.DateStrDealServerStrDate(CurrentDate);
        baseSendCommand.write(1, ParamCommand.getInstance().issuedKeyClock(str.substring(2, str.length())));
    }

    /**
     * 初始化秘钥
     */
    @Override
    public void initKey() {
        if (checkParError()) return;
        methodName = MethodName.INITKEY;
        // Also sent without a timeout.
        baseSendCommand.write(1, ParamCommand.getInstance().issuedKeyAreaLv(0x04));
    }

    /**
     * 初始化门锁
     */
    @Override
    public void initLockCode(String LockCode) {
        if (checkParError()) return;
        methodName = MethodName.INITLOCKCODE;
        startTimer(5 * 1000);

        // A reset frame with type 0x80 goes first, then the new lock code with type 0x01 and the
        // lock key repeated twice; the queue keeps that order.
        baseSendCommand.write(0x80, ParamCommand.getInstance().resetLockInfoCmd(0XFF));

        baseSendCommand.write(0x01, ParamCommand.getInstance().issuedLockCode(secretLock + secretLock, LockCode));

    }

    /**
     * 开门
     */
    @Override
    public void openLock(String lockCode, Date startTim, Date endTim) {
        if (checkParError()) return;

        // mYISUODataHander exists once services are discovered, as baseSendCommand does.
        mYISUODataHander.setReadLogTimeOut(false);

        methodName = MethodName.OPENDOORO;
        // Both dates lose spaces, colons and hyphens and keep characters 2 to 11, ten each, so the
        // rule frame gets twenty characters: start, then end.
        String startTimeT = Convert.parse2DateStr_yyyyMMddHHmmssee2(startTim).
                replace(" ", "").replace(":", "").replace("-", "").substring(2, 12);

        String endTimeT = Convert.parse2DateStr_yyyyMMddHHmmssee2(endTim).
                replace(" ", "").replace(":", "").replace("-", "").substring(2, 12);

        // Four frames in order: reset, operator info (an empty userID becomes "0001"), the single
        // lock with index and count 0, then the time rule. No timeout is armed, so a lost reply
        // gives no callback.
        baseSendCommand.write(0x01, ParamCommand.getInstance().reset(0));

        baseSendCommand.write(0x01, ParamCommand.getInstance().issuedKeyOperatorInfo(userID.isEmpty() ? "0001" : userID, "AA"));

        baseSendCommand.write(0x01, ParamCommand.getInstance().issuedTaskLocks(0x00, 0x00, lockCode));

        baseSendCommand.write(0x01, ParamCommand.getInstance().issuedTaskRule("00",startTimeT + endTimeT, null, null));

    }

    /**
     * 批量开门
     */
    @Override
    public void setTask(List<String> lockCodes, List<String> Areas, Date startTime, Date endTime, int offLineTime) {

        if (checkParError()) return;
        mYISUODataHander.setReadLogTimeOut(false);
        methodName = MethodName.SETTASK;

        String startTimeT = Convert.parse2DateStr_yyyyMMddHHmmssee2(startTime).
                replace(" ", "").replace(":", "").replace("-", "").substring(2, 12);

        String endTimeT = Convert.parse2DateStr_yyyyMMddHHmmssee2(endTime).
                replace(" ", "").replace(":", "").replace("-", "").substring(2, 12);

        baseSendCommand.write(0x01, ParamCommand.getInstance().reset(0));

        baseSendCommand.write(0x01, ParamCommand.getInstance().issuedKeyOperatorInfo(userID.isEmpty() ? "0001" : userID, "AA"));
        // num is the index of the first item of the next frame and itemNum counts items collected
        // since the last frame; lock codes and areas fill the same batches of four.
        int num = 0;
        int itemNum = 0;
        String lockidSum = "";

        if (lockCodes != null)
            for (String wiseLock : lockCodes) {
                // A code longer than 16 characters is split on '_' and the part after the first
                // underscore is used; such a code with no '_' throws here.
                if (wiseLock.length() > 16) {
                    String[] lockCodess = wiseLock.split("_");
                    wiseLock = lockCodess[1];
                }
                lockidSum += wiseLock;
                itemNum++;
                if (itemNum == 4) {
                    baseSendCommand.write(0x01, ParamCommand.getInstance().issuedTaskLocks(num, itemNum, lockidSum));
                    num += itemNum;
                    itemNum = 0;
                    lockidSum = "";
                }
            }

        if (Areas != null)
            for (String area : Areas) {
                // A 6-character area ending in "00" loses those two characters before
                // completStrEnd with 16 and 'F'; any other area goes to completStrEnd as given.
                if (area.length() == 6 && area.substring(area.length() - 2, area.length()).equals("00")) {
                    String temp1 = area.substring(0, area.length() - 2);
                    lockidSum += publicOperate.completStrEnd(temp1, 16, 'F');
                } else
                    lockidSum += publicOperate.completStrEnd(area, 16, 'F');
                itemNum++;
                if (itemNum == 4) {

                    baseSendCommand.write(0x01, ParamCommand.getInstance().issuedTaskLocks(num, itemNum, lockidSum));
                    num += itemNum;
                    itemNum = 0;
                    lockidSum = "";
                }
            }
        // Leftover items go in one last frame. With 5 locks and 2 areas: locks 0 to 3 go as num 0,
        // count 4, then the fifth lock and both areas go as num 4, count 3.
        if (itemNum != 0) {
            baseSendCommand.write(0x01, ParamCommand.getInstance().issuedTaskLocks(num, itemNum, lockidSum));
        }

        // A non-zero offLineTime is multiplied by 60 and sent in decimal, so 5 becomes "300"; 0
        // sends "00".
        baseSendCommand.write(0x01, ParamCommand.getInstance().issuedTaskRule(offLineTime == 0 ? "00" : String.valueOf(offLineTime * 60), startTimeT + endTimeT, null, null));

    }

    /**
     * 读取日志
     */
    @Override
    public void readLog() {

        if (checkParError()) return;
        // READLOG keeps every entry of this read in the list and lets the timer end a read that
        // stalls; entries from any earlier read are dropped.
        methodName = MethodName.READLOG;
        mYISUODataHander.setReadLogTimeOut(false);
        mYISUODataHander.getLogEntityList().clear();
        startTimer(30 * 1000);
        baseSendCommand.write(0x01, ParamCommand.getInstance().getLogNumberCmd());

    }

    /**
     * 清除日志
     */
    @Override
    public void removeLog() {
        // Always reports failure and sends nothing to the device.
        if (checkParError()) return;
        resultBean = new ResultBean();
        resultBean.setMsg("日志读取后才会被清除");
        resultBean.setRet(false);
        sdkMethodInterCallBack.removeLogCallBack(resultBean);
    }

    /**
     * Returns true after dealing with the problem: a missing gatt is reported through the connect
     * callback; a gatt with no sender yet, before services are discovered, is disconnected through
     * disConnect.
     */
    private boolean checkParError() {
        if (bluetoothGatt == null) {
            resultBean = new ResultBean();
            resultBean.setMsg("蓝牙通信异常");
            resultBean.setRet(false);
            sdkMethodInterCallBack.bleConnectCallBack(resultBean);
            return true;
        }

        if (baseSendCommand == null) {
            disConnect();
            return true;
        }

        return false;
    }

    /**
     * Last operation requested; dataResult parses replies with it and startTimer hands it to the
     * timeout.
     */
    private MethodName methodName;

    /**
     * 开启超时计时器
     * NAME：startTimer
     */
    public void startTimer(long time) {
        // One runnable is shared, so arming cancels any earlier timeout and only the latest
        // operation can time out. Its method name, gatt and data handler are fixed here, so later
        // changes to methodName do not alter a pending timeout.
        handler.removeCallbacks(bleOpreaTimer);
        bleOpreaTimer.setMethodName(methodName);
        bleOpreaTimer.setSdkMethodInterCallBack(sdkMethodInterCallBack, bluetoothGatt,mYISUODataHander);
        handler.postDelayed(bleOpreaTimer, time);
    }

    /**
     * 停止计时器
     * NAME：stopTimer
     */
    public void stopTimer() {
        handler.removeCallbacks(bleOpreaTimer);
    }

    /**
     * Created on the thread that constructs BleBase, which must have a Looper; timeouts run on
     * that thread.
     */
    private Handler handler = new Handler();
    private BleOpreaTimer bleOpreaTimer = new BleOpreaTimer();

    @Override
    public void dataResult(byte[] bytes) {
        LogUtils.e("接收到指令" + Convert.bytesToHexString(bytes));

        // Notifications are enabled only after onServicesDiscovered has made the data handler, so
        // replies find it in place.
        mYISUODataHander.detailData(methodName, bytes);
    }

    @Override
    public void onServicesDiscovered() {
        // Success is reported at service discovery, before notifications are on and before
        // activate and bind are sent.
        resultBean = new ResultBean();
        resultBean.setMsg("蓝牙连接成功");
        resultBean.setRet(true);
        sdkMethodInterCallBack.bleConnectCallBack(resultBean);
        // Cancels the 10 s connect timeout.
        stopTimer();
        baseSendCommand = new BaseSendCommand(bluetoothGatt);
        // Made with each connection's sender. Its listener cancels the pending timeout once a
        // reply is handled.
        mYISUODataHander = new YISUODataHander(sdkMethodInterCallBack, baseSendCommand);
        mYISUODataHander.setBleHandleTimerOutListener(new BleHandleTimerOutListener() {
            @Override
            public void timeOut(boolean tag) {
                handler.removeCallbacks(bleOpreaTimer);
            }
        });
        baseSendCommand.enableotification();
    }

    @Override
    public void onDescriptorWrite() {
        baseSendCommand.startSendThread();
        // The sender starts here; activate (0x1) and bind (0x20) are the first frames queued on
        // this connection's sender, so they go out before any later command.
        baseSendCommand.write(0x1, ParamCommand.getInstance().activateConnect());
        baseSendCommand.write(0x20, ParamCommand.getInstance().bind());
    }

    @Override
    public void deviceCloseConnect() {
        // Clearing the gatt makes later commands fail checkParError; it is closed first, and the
        // connection's send timer ends. Only an explicit disConnect counts as success; any other
        // drop is reported as a connect failure.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        if (baseSendCommand != null) {
            baseSendCommand.stopSendThread();
        }
        bluetoothGatt = null;
        resultBean = new ResultBean();
        resultBean.setMsg("蓝牙断开");
        if (methodName == MethodName.BLEDISCONNECT) {
            resultBean.setRet(true);
            sdkMethodInterCallBack.disConnectCallBack(resultBean);
        } else {
            resultBean.setRet(false);
            sdkMethodInterCallBack.bleConnectCallBack(resultBean);
        }
    }


}
