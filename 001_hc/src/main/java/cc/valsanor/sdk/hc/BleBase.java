/*
 * Implements the SDK's lock operations for an HC module and receives GATT events from
 * UnifiedBleGattCallback. bleConnect opens the link. onServicesDiscovered reports success, builds
 * a BaseSendCommand and HC08DataHander for that gatt, and enables notifications. onDescriptorWrite
 * starts the send timer and queues the activate and bind frames. Each supported operation records
 * methodName, posts a timeout and queues a type-128 frame; replies go through dataResult to the
 * data handler, which can cancel the timeout. Unsupported operations answer at once with ret
 * false.
 */
package cc.valsanor.sdk.hc;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import cc.valsanor.blesdk.SdkMethodInterCallBack;
import cc.valsanor.blesdk.SdkMethodInterFace;
import cc.valsanor.blesdk.bean.ResultBean;
import cc.valsanor.sdk.hc.datahand.HC08DataHander;
import cc.valsanor.sdk.hc.gattcalll.UnifiedBleGattCallback;
import cc.valsanor.sdk.hc.inter.BleGattCallBackInterfcae;
import cc.valsanor.sdk.hc.utils.Convert;
import cc.valsanor.sdk.hc.utils.LogUtils;

import java.util.Date;
import java.util.List;

/**
 * 蓝牙操作基类
 */

public class BleBase implements SdkMethodInterFace, BleGattCallBackInterfcae {

    private BluetoothDevice bluetoothDevice;
    private Context context;
    private String secretKey;
    /**
     * Used until a connect supplies a value; it is passed as the customer code in the open and
     * init frames.
     */
    private String secretLock = "FFFF0A010101";
    private String userID;
    /**
     * The operation in progress: it chooses which callback a timeout or reply uses, and whether a
     * closed link counts as a requested disconnect.
     */
    private MethodName methodName;
    private SdkMethodInterCallBack sdkMethodInterCallBack;
    private ResultBean resultBean;
    private UnifiedBleGattCallback unifiedBleGattCallback;
    /**
     * Null until services are discovered; while it is null, checkParError refuses commands.
     */
    BaseSendCommand baseSendCommand;
    private HC08DataHander mHC08DataHander;

    public BleBase(SdkMethodInterCallBack sdkMethodInterCallBack) {
        this.sdkMethodInterCallBack = sdkMethodInterCallBack;
    }

    @Override
    public void bleConnect(BluetoothDevice bluetoothDevice, Context context, String secretKey, String secretLock,
                           String userID, boolean isKeyDevice) {

        // A null device is reported through bleConnectCallBack and no state changes.
        if (bluetoothDevice == null) {
            resultBean = new ResultBean();
            resultBean.setRet(false);
            resultBean.setMsg("bleDevice cannot be null");
            sdkMethodInterCallBack.bleConnectCallBack(resultBean);
            return;
        }

        if (context == null || secretKey == null || secretLock == null || userID == null) {
            resultBean = new ResultBean();
            resultBean.setRet(false);
            resultBean.setMsg("禁止连接的参数有空值");
            sdkMethodInterCallBack.bleConnectCallBack(resultBean);
        } else {
            this.bluetoothDevice = bluetoothDevice;
            this.context = context;
            this.secretKey = secretKey;
            this.secretLock = secretLock;
            this.userID = userID;
            methodName=MethodName.BLECONNECT;

            // 10 s connect timeout: onServicesDiscovered cancels it, otherwise BleOpreaTimer
            // reports a BLECONNECT timeout.
            startTimer(10 * 1000);

            if (unifiedBleGattCallback != null && unifiedBleGattCallback.getBluetoothGatt() != null) {
                // 上一个连接的gatt关闭后才丢弃，不再占用连接也不再回调
                unifiedBleGattCallback.getBluetoothGatt().close();
            }
            unifiedBleGattCallback = new UnifiedBleGattCallback();
            unifiedBleGattCallback.setBleGattCallBackInterfcae(this);
            // With autoConnect true, the system connects whenever the device becomes available,
            // instead of making a single direct attempt.
            unifiedBleGattCallback.setBluetoothGatt(bluetoothDevice.connectGatt(context, true, unifiedBleGattCallback));
        }
    }

    @Override
    public void disConnect() {
        // Set before disconnecting so that deviceCloseConnect reports the close as success through
        // disConnectCallBack.
        methodName=MethodName.BLEDISCONNECT;
        if (baseSendCommand != null) {
            // Unsent queued frames are dropped first.
            baseSendCommand.clearMessage();
        }
        // With no gatt there is nothing to close, so failure is reported here; otherwise the
        // result comes later from deviceCloseConnect.
        if (unifiedBleGattCallback == null || unifiedBleGattCallback.getBluetoothGatt() == null) {
            resultBean = new ResultBean();
            resultBean.setMsg("gatt异常，蓝牙断开");
            resultBean.setRet(false);
            sdkMethodInterCallBack.disConnectCallBack(resultBean);
            return;
        }
        unifiedBleGattCallback.getBluetoothGatt().disconnect();

    }

    @Override
    public void getLockCode() {
        if (checkParError()) return;
        methodName=MethodName.READLOCKCODE;
        startTimer(8*1000);

        // getLockCode and getBleInfo queue the same frame; only methodName differs, and it decides
        // how the reply is read and which callback a timeout uses.
        baseSendCommand.write(128, ParamCommand.getInstance().getLockInfoCmd());
    }

    /**
     * Not supported on this device: it answers at once with ret false and sends nothing.
     * getLockState, setBleClock, initKey, setTask, readLog and removeLog do the same.
     */
    @Override
    public void getKeyCode() {
        resultBean=new ResultBean();
        resultBean.setMsg("设备不支持获取钥匙编码");
        resultBean.setRet(false);
        sdkMethodInterCallBack.getKeyCodeCallBack(resultBean);
    }

    @Override
    public void getBleInfo() {
        if (checkParError()) return;
        methodName=MethodName.READBLEINFO;
        startTimer(8*1000);

        baseSendCommand.write(128, ParamCommand.getInstance().getLockInfoCmd());

    }

    @Override
    public void getLockState() {
        resultBean=new ResultBean();
        resultBean.setMsg("设备不支持读取锁具状态");
        resultBean.setRet(false);
        sdkMethodInterCallBack.getLockStateCallBack(resultBean);

    }

    @Override
    public void setBleClock(Date CurrentDate) {
        resultBean=new ResultBean();
        resultBean.setMsg("设备不支持设置时钟");
        resultBean.setRet(false);
        sdkMethodInterCallBack.setBleClockCallBack(resultBean);
    }

    @Override
    public void initKey() {
        resultBean=new ResultBean();
        resultBean.setMsg("设备不支持初始化钥匙");
        resultBean.setRet(false);
        sdkMethodInterCallBack.initKeyCallBack(resultBean);
    }

    @Override
    public void initLockCode(String LockCode) {
        if (checkParError()) return;
        methodName=MethodName.INITLOCKCODE;
        startTimer(8*1000);

        // The data handler receives the new code before any frame is queued.
        mHC08DataHander.setTemLockId(LockCode);

        int[] comands;
        // The permission window runs from now to 24 h later, and the current time is passed both
        // as the app time and as the start time.
        String startTime = Convert.parse2DateStr_yyyyMMddHHmmssee(System.currentTimeMillis());
        //        2.设置过期时间（当前时间一天之后）
        String endTime = Convert.parse2DateStr_yyyyMMddHHmmssee(System.currentTimeMillis() + 1000 * 60 * 60 * 24);
        //清空该锁具所有开门权限
        comands = ParamCommand.getInstance().resetLockInfoCmd(0xff);
        // The clear-all frame is queued before the code frame, and the FIFO queue sends them in
        // that order on separate ticks.
        baseSendCommand.write(128, comands);

        //下发密码
        comands = ParamCommand.getInstance().issuedOpenLockCmd(secretLock, LockCode,
                startTime, startTime, endTime, userID.isEmpty()?"0001":userID, "121515151515151515151515151515");
        baseSendCommand.write(128, comands);
    }

    @Override
    public void openLock(String lockCode, Date startTim, Date endTim) {
        if (checkParError()) return;
        methodName=MethodName.OPENDOORO;
        startTimer(8*1000);

        int[] comands;
        // Unlike initLockCode, no clear frame is sent, and the window comes from the caller's
        // dates.
        String startTime = Convert.parse2DateStr_yyyyMMddHHmmssee(startTim.getTime());
        //        2.设置过期时间
        String endTime = Convert.parse2DateStr_yyyyMMddHHmmssee(endTim.getTime());
        //下发密码
        comands = ParamCommand.getInstance().issuedOpenLockCmd(secretLock, lockCode,
                startTime, startTime, endTime, userID.isEmpty()?"0001":userID, "121515151515151515151515151515");


        baseSendCommand.write(128, comands);
    }

    @Override
    public void setTask(List<String> lockCodes, List<String> Areas, Date startTime, Date endTime, int offLineTime) {
        resultBean=new ResultBean();
        resultBean.setMsg("设备不支持下发任务");
        resultBean.setRet(false);
        sdkMethodInterCallBack.setTaskCallBack(resultBean);

    }

    @Override
    public void readLog() {
        resultBean=new ResultBean();
        resultBean.setMsg("设备不支持读取日志");
        resultBean.setRet(false);
        sdkMethodInterCallBack.readLogCallBack(resultBean);
    }

    @Override
    public void removeLog() {
        resultBean=new ResultBean();
        resultBean.setMsg("设备不支持抹除日志");
        resultBean.setRet(false);
        sdkMethodInterCallBack.removeLogCallBack(resultBean);
    }

    /**
     * Returns true, after reporting a communication failure through bleConnectCallBack, when no
     * GATT is held or the connection has no sender yet (services not discovered); the caller then
     * sends nothing.
     */
    private boolean checkParError() {
        if (unifiedBleGattCallback == null || unifiedBleGattCallback.getBluetoothGatt() == null || baseSendCommand == null) {
            resultBean = new ResultBean();
            resultBean.setMsg("蓝牙通信异常");
            resultBean.setRet(false);
            sdkMethodInterCallBack.bleConnectCallBack(resultBean);
            return true;
        }
        return false;
    }


    /**
     * 定时器开启
     */
    public void startTimer(long time) {
        bleOpreaTimer.setMethodName(methodName);
        bleOpreaTimer.setSdkMethodInterCallBack(sdkMethodInterCallBack);
        // The one BleOpreaTimer is reused: each post takes the current methodName and callback,
        // and stopTimer removes every pending post of it at once.
        handler.postDelayed(bleOpreaTimer, time);
    }

    /**
     * 定时器关闭
     */
    public void stopTimer() {
        handler.removeCallbacks(bleOpreaTimer);
    }

    /**
     * new Handler() binds to the Looper of the thread that constructs BleBase, so timeouts run on
     * that thread.
     */
    private Handler handler = new Handler();
    /**
     * 操作超时定时器
     */
    private BleOpreaTimer bleOpreaTimer = new BleOpreaTimer();

    /**
     * Every notified packet is passed on together with the current methodName, and HC08DataHander
     * interprets it.
     */
    @Override
    public void dataResult(byte[] bytes) {
        //以16进制的方式打印
        LogUtils.e("接收到指令" + Convert.bytesToHexString(bytes));


        //接口数据转换
        mHC08DataHander.detailData(methodName, bytes);

    }

    @Override
    public void onServicesDiscovered() {
        //蓝牙连接成功
        resultBean = new ResultBean();
        resultBean.setMsg("蓝牙连接成功");
        resultBean.setRet(true);
        sdkMethodInterCallBack.bleConnectCallBack(resultBean);
        // Cancels the 10 s connect timeout; success has already been reported before notifications
        // are enabled.
        stopTimer();
        // A new sender per connection, so frames queued on a previous sender are not carried over.
        baseSendCommand = new BaseSendCommand(unifiedBleGattCallback.getBluetoothGatt());
        // Made with each connection's sender, so its replies go out on the current link.
        mHC08DataHander = new HC08DataHander(sdkMethodInterCallBack, baseSendCommand);
        mHC08DataHander.setBleHandleTimerOutListener(new BleHandleTimerOutListener() {
            @Override
            public void timeOut(boolean tag) {
                // A reply that settles the operation cancels the timeout; the tag value is not
                // used.
                handler.removeCallbacks(bleOpreaTimer);
            }
        });
        baseSendCommand.enableotification();
    }

    @Override
    public void onDescriptorWrite() {
        //执行这个表示已经通知成功
        baseSendCommand.startSendThread();//开启发送线程

        // Activate (type 1) is queued before bind (type 32), so it goes out on the first tick, 300
        // ms after the timer starts.
        baseSendCommand.write(1, ParamCommand.getInstance().activateConnect());

        baseSendCommand.write(32, ParamCommand.getInstance().bind());

    }

    @Override
    public void deviceCloseConnect() {
        if (baseSendCommand != null) {
            // The connection's send timer ends with it; the next connection makes its own.
            baseSendCommand.stopSendThread();
        }
        resultBean = new ResultBean();
        resultBean.setMsg("蓝牙断开");
        // Only a close after disConnect counts as success; any other close, including a failed
        // connect, is reported through bleConnectCallBack with ret false.
        if (methodName == MethodName.BLEDISCONNECT) {
            resultBean.setRet(true);
            sdkMethodInterCallBack.disConnectCallBack(resultBean);
        } else {
            resultBean.setRet(false);
            sdkMethodInterCallBack.bleConnectCallBack(resultBean);
        }


    }


}
