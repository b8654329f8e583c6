/*
 * Drives one BLE lock or key over GATT for SDK callers and reports every outcome through
 * SdkMethodInterCallBack. bleConnect opens the link. When services are discovered, the service
 * UUID picks the module type, a BaseSendCommand and a ZHEJIANGDataHandler are built, and
 * notifications are enabled; on descriptor write the sender starts and either a handshake or a
 * firmware-info request goes out. Public commands record a MethodName, usually arm BleOpreaTimer,
 * and queue a command frame; each received packet goes through dataResult to the data handler
 * together with that MethodName. methodName is shared state: the timer, the data handler and
 * deviceCloseConnect all read it to pick the callback to fire. checkFirmVersionUpdate either
 * resumes the normal handshake or streams a firmware file in numbered 1024-byte segments.
 */
package cc.valsanor.sdk.zje;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import cc.valsanor.blesdk.SdkMethodInterCallBack;
import cc.valsanor.blesdk.SdkMethodInterFace;
import cc.valsanor.blesdk.bean.ResultBean;
import cc.valsanor.sdk.zje.datahand.ZHEJIANGDataHandler;
import cc.valsanor.sdk.zje.gattcalll.OnFirmVersionCallBackListener;
import cc.valsanor.sdk.zje.gattcalll.UnifiedBleGattCallback;
import cc.valsanor.sdk.zje.inter.BleGattCallBackInterfcae;
import cc.valsanor.sdk.zje.utils.AES_Encryption;
import cc.valsanor.sdk.zje.utils.CRC16;
import cc.valsanor.sdk.zje.utils.Convert;
import cc.valsanor.sdk.zje.utils.LogUtils;
import cc.valsanor.sdk.zje.utils.publicOperate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 蓝牙基类
 */
public class BleBase implements SdkMethodInterFace, BleGattCallBackInterfcae,OnFirmVersionCallBackListener {

    /**
     * The operation in progress. Each command sets it before it writes or starts a timer, and
     * dataResult, BleOpreaTimer and deviceCloseConnect read it to choose the callback, so a newer
     * command changes how an earlier pending one is reported.
     */
    private MethodName methodName;
    private SdkMethodInterCallBack sdkMethodInterCallBack;
    private UnifiedBleGattCallback unifiedBleGattCallback;
    /**
     * Non-null from bleConnect until deviceCloseConnect nulls it; checkParError treats null as no
     * link.
     */
    private BluetoothGatt bluetoothGatt;
    private ZHEJIANGDataHandler zhejiangDataHandler;
    private Context context;
    private BluetoothDevice bluetoothDevice;
    private ResultBean resultBean;
    /**
     * secretKey becomes the data handler's encryption key and userID its user id, both reapplied
     * on each received packet; secretLock is only checked for null in this class.
     */
    private String secretKey;
    private String secretLock;
    private String userID;
    /**
     * Chosen by bleConnect's isKeyDevice flag. It selects command codes (for example 0x14 for a
     * lock or 0x74 for a key when reading device info) and decides which commands are refused.
     */
    private BleType bleType;
    /**
     * Null until onServicesDiscovered creates it, and checkParError refuses commands while it is
     * null.
     */
    BaseSendCommand baseSendCommand;

    /**
     * Every result, success or failure, goes through this callback, and BleBase calls it without a
     * null check.
     */
    public BleBase(SdkMethodInterCallBack sdkMethodInterCallBack) {
        this.sdkMethodInterCallBack = sdkMethodInterCallBack;
    }


    /**
     * Invalid input is reported at once through bleConnectCallBack. Later outcomes come from the
     * data handler, BleOpreaTimer or deviceCloseConnect.
     */
    public void bleConnect(BluetoothDevice bluetoothDevice, Context context, String secretKey, String secretLock, String userID,boolean isKeyDevice) {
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
            return;
        }
        // Cleared so that a plain connect handshakes; bleConnectForFirmWare sets it again only
        // after this method returns.
        onFirmWareUpdateListener = null;
        this.bluetoothDevice = bluetoothDevice;
        this.context = context;
        this.secretKey = secretKey;
        this.secretLock = secretLock;
        this.userID = userID;
        if (isKeyDevice){
            bleType=BleType.BLE_KEY;
        }else {
            bleType=BleType.BLE_LOCK;
        }
        // Set before startTimer, so that if the timer fires it disconnects instead of reporting a
        // command failure.
        methodName = MethodName.BLECONNECT;
        if (bluetoothGatt != null) {
            // A gatt still held from an earlier connect is closed before it is replaced.
            bluetoothGatt.close();
        }
        unifiedBleGattCallback = new UnifiedBleGattCallback();
        unifiedBleGattCallback.setBleGattCallBackInterfcae(this);
        // autoConnect is true, so the stack waits for the device to come into range instead of
        // giving up after a direct attempt. The timer below is what bounds the wait.
        bluetoothGatt = bluetoothDevice.connectGatt(context, true, unifiedBleGattCallback);
        // If services are not discovered within 30 s, BleOpreaTimer raises the timeout and
        // disconnects this gatt; onServicesDiscovered cancels it.
        startTimer(30*1000);

    }

    /**
     * Sets BLEDISCONNECT first so that deviceCloseConnect reports success through
     * disConnectCallBack; queued outgoing frames are dropped before the link is torn down.
     */
    public void disConnect() {
        methodName = MethodName.BLEDISCONNECT;
        if (baseSendCommand != null) {
            baseSendCommand.clearMessage();
        }
        closeBleConnect();
    }
    /**
     * With a gatt, this only starts the disconnect, and the result arrives later through
     * deviceCloseConnect. Without a gatt, failure is reported at once, through the connect
     * callback if a connect was in progress and otherwise through the disconnect callback.
     */
    private void closeBleConnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        } else {
            resultBean = new ResultBean();
            resultBean.setMsg("gatt异常，蓝牙断开");
            resultBean.setRet(false);
            if (methodName == MethodName.BLECONNECT) {
                sdkMethodInterCallBack.bleConnectCallBack(resultBean);
            } else {
                sdkMethodInterCallBack.disConnectCallBack(resultBean);
            }
        }
    }
    /**
     * Writes command 0x14; the data handler handles the reply under READLOCKCODE, and after 5 s
     * BleOpreaTimer reports a timeout through getLockCodeCallBack.
     */
    public void getLockCode() {
        if (checkParError()) {
            return;
        }
        methodName = MethodName.READLOCKCODE;
        startTimer(5*1000);
        baseSendCommand.write(0x14, ParamCommand.getInstance().registrationLockInformation());
    }

    public void getKeyCode() {
        if (checkParError()) {
            return;
        }
        if (bleType == BleType.BLE_LOCK) {
            resultBean = new ResultBean();
            resultBean.setMsg("该设备类型不支持获取钥匙Id");
            resultBean.setRet(false);
            sdkMethodInterCallBack.getKeyCodeCallBack(resultBean);
        } else {
            methodName = MethodName.GETKEYCODE;
            resultBean = new ResultBean();
            // Answered from the id the data handler already holds, with no device round trip or
            // timer. zhejiangDataHandler exists once services are discovered.
            resultBean.setObj(zhejiangDataHandler.getKeyIdentificaionCode());
            resultBean.setRet(true);
            resultBean.setMsg("获取钥匙Id成功");
            sdkMethodInterCallBack.getKeyCodeCallBack(resultBean);
        }

    }

    /**
     * Sends the same payload as getLockCode, as 0x14 to a lock or 0x74 to a key, with an 8 s
     * timeout reported through getBleInfoCallBack.
     */
    public void getBleInfo() {
        if (checkParError()) {
            return;
        }
        methodName = MethodName.READBLEINFO;
        startTimer(8*1000);
        baseSendCommand.write((bleType == BleType.BLE_LOCK ? 0x14 : 0x74), ParamCommand.getInstance().registrationLockInformation());

    }

    public void getLockState() {
        if (checkParError()) {
            return;
        }
        // Only locks are asked, and no timer is armed for this request.
        if (bleType == BleType.BLE_LOCK) {
            methodName = MethodName.GETLOCKSTATUS;
            baseSendCommand.write(0x13, ParamCommand.getInstance().QueryLockStatus());
        } else {
            resultBean = new ResultBean();
            resultBean.setMsg("该设备类型不支持获取锁具状态");
            resultBean.setRet(false);
            sdkMethodInterCallBack.getLockStateCallBack(resultBean);
        }


    }

    /**
     * The formatted date is cut to its first 14 characters and sent as 0x22 to a lock or 0x82 to a
     * key. No timer is armed, and BleOpreaTimer has no CHECKTIME case.
     */
    public void setBleClock(Date CurrentDate) {
        if (checkParError()) {
            return;
        }
        methodName = MethodName.CHECKTIME;
        String str = Convert.DateStrDealServerStrDate(CurrentDate);
        baseSendCommand.write((bleType == BleType.BLE_LOCK ? 0x22 : 0x82), ParamCommand.getInstance().correctionTime(str.substring(0, 14)));
    }

    /**
     * Like getKeyCode, this answers locally from the data handler's key id, here in its string
     * form, without contacting the device.
     */
    public void initKey() {
        if (checkParError()) {
            return;
        }
        resultBean = new ResultBean();
        if (bleType == BleType.BLE_LOCK) {
            resultBean.setMsg("该设备类型不支持获取初始化钥匙");
            resultBean.setRet(false);
            sdkMethodInterCallBack.initKeyCallBack(resultBean);
        } else {
            resultBean.setMsg("初始化钥匙成功");
            resultBean.setRet(true);
            resultBean.setObj(zhejiangDataHandler.getKeyIdentificaionCode().toString());
            sdkMethodInterCallBack.initKeyCallBack(resultBean);
        }
    }

    /**
     * The new code is kept in the data handler as a temporary lock id before 0x24 is written; a
     * timeout after 5 s is reported through initLockCodeCallBack.
     */
    public void initLockCode(String LockCode) {
        if (checkParError()) {
            return;
        }
        methodName = MethodName.INITLOCKCODE;
        startTimer(5*1000);
        zhejiangDataHandler.setTempLockId(LockCode);
        baseSendCommand.write(0x24, ParamCommand.getInstance().updateDeviceNum(LockCode));
    }

    /**
     * A lock opens directly with command 0x20 and argument "01". A key first gets the target lock
     * code and the validity window stored in the data handler, then a 0x11 handshake with a 10 s
     * limit; further steps depend on the data handler's handling of the reply under OPENDOORO.
     */
    public void openLock(String lockCode,Date startTim,Date endTim) {
        if (checkParError()) {
            return;
        }
        // Clears any earlier log-read timeout flag, as readLog and setTask also do.
        if (zhejiangDataHandler != null) {
            zhejiangDataHandler.setReadLogTimeOut(false);
        }
        if (bleType == BleType.BLE_LOCK) {
            methodName = MethodName.OPENDOORO;
            startTimer(5*1000);
            baseSendCommand.write(0x20, ParamCommand.getInstance().openOrCloseDoor("01"));
        } else {
            if(lockCode==null||lockCode.equals("")){
                resultBean = new ResultBean();
                resultBean.setMsg("请检查参数信息");
                resultBean.setRet(false);
                sdkMethodInterCallBack.openLockCallBack(resultBean);
                return;
            }
            methodName = MethodName.OPENDOORO;
            startTimer(10*1000);
            zhejiangDataHandler.setTempLockId(lockCode);
            zhejiangDataHandler.setTempTime(startTim, endTim);
            baseSendCommand.write(0x11, ParamCommand.getInstance().Handshake("001122334455667788990011"));
        }
    }

    /**
     * For a key, builds a hex task string from fixed fields, the manufacturer, the validity
     * window, a target index and random filler. A CRC is appended, the string is AES-encrypted
     * with the data handler's key, and it is sent as 0x80 with the offline time and the end time.
     */
    public void setTask(List<String> lockCodes,List<String> Areas,Date startTime,Date endTime,int offLineTime) {
        if (checkParError()) {
            return;
        }
        if (zhejiangDataHandler != null) {
            zhejiangDataHandler.setReadLogTimeOut(false);
        }
        if (bleType == BleType.BLE_LOCK) {
            resultBean=new ResultBean();
            resultBean.setMsg("该设备类型不支持下发任务");
            resultBean.setRet(false);
            sdkMethodInterCallBack.setTaskCallBack(resultBean);
        }else {
            methodName = MethodName.SETTASK;
            String lockInde=null;
            String maxCode="FFFFFFFFFFFFFFFF";
            // Only the first area is used, or else the first lock code, padded with F to 16
            // characters, e.g. "A1B2" becomes "A1B2FFFFFFFFFFFF". An entry must be at most 16
            // characters long, or substring throws.
            if(Areas!=null&&Areas.size()!=0){
                lockInde=Areas.get(0)+maxCode.substring(0,16-Areas.get(0).length());
            }else if(lockCodes !=null&&lockCodes.size()!=0){
                lockInde=lockCodes.get(0)+maxCode.substring(0,16-lockCodes.get(0).length());
            }else {
                resultBean=new ResultBean();
                resultBean.setMsg("请检查下发的参数");
                resultBean.setRet(false);
                sdkMethodInterCallBack.setTaskCallBack(resultBean);
                return;
            }
            startTimer(8*1000);
            // The window runs from the start of startTime's day (000000) to the last second of
            // endTime's day (235959), formatted in the default time zone.
            SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
            String starTime1=sdf.format(startTime)+"000000";
            String endTime1=sdf.format(endTime)+"235959";
            String cSrc="AA" + zhejiangDataHandler.getManufactor()+"3300000001000000000000123456789012"+starTime1+endTime1+lockInde+Convert.getRandomString(16)+"01010101010101010101010100010100"+Convert.getRandomString(26);
            // Integer.toHexString gives lowercase hex without leading zeros, e.g. 0x3a gives "3a",
            // which the loop below pads to "003a".
            String temp = Integer.toHexString(CRC16.GeneralCRCFun(Convert.hexStringToInts(cSrc),Convert.hexStringToInts(cSrc).length));
            //CRC补足4位
            int size = 4 - temp.length();
            for (int i = 0; i < size; i++) {
                temp = "0" + temp;
            }
            cSrc =cSrc + temp;
            String encryptStr = AES_Encryption.encrypt(cSrc,zhejiangDataHandler.getEncryptionKey());
            // offLineTime is sent as at least four uppercase hex digits, e.g. 300 gives "012C".
            // The end time has '-', ' ', ':' and '.' removed and is cut to 14 characters.
            baseSendCommand.write(0x80, ParamCommand.getInstance().openDoorByKey(encryptStr, String.format("%04X", offLineTime),
                    Convert.DateStrDealServerStr(endTime).replace("-", "").replace(" ", "").replace(":", "").replace(".", "").substring(0, 14)));
        }
    }

    /**
     * The data handler collects the replies into its log list, which is emptied first so that
     * entries from an earlier read are not mixed in. The 30 s timer hands the timeout to the data
     * handler instead of reporting a plain failure.
     */
    public void readLog() {
        if (checkParError()) {
            return;
        }
        methodName = MethodName.READLOG;
        zhejiangDataHandler.setReadLogTimeOut(false);
        zhejiangDataHandler.getLogEntityList().clear();
        startTimer(30*1000);
        baseSendCommand.write((bleType == BleType.BLE_LOCK ? 0x16 : 0x76), ParamCommand.getInstance().readingLog("00", "0000"));
    }

    /**
     * Always refuses, with a message saying that logs are cleared once they have been read.
     */
    public void removeLog() {
        if (checkParError()) {
            return;
        }
        resultBean = new ResultBean();
        resultBean.setMsg("日志读取后才会被清除");
        resultBean.setRet(false);
        sdkMethodInterCallBack.removeLogCallBack(resultBean);
    }

    /**
     * Returns true after reporting, so the caller simply returns. A missing gatt is reported
     * through bleConnectCallBack whatever the command was; a gatt without a send command triggers
     * disConnect, and that disconnect's outcome is the only report.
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
     * The one shared BleOpreaTimer captures methodName, the gatt and the data handler at this
     * moment, so methodName must already be set. A later call updates these values for any post
     * still pending, and stopTimer removes every pending post of it.
     */
    private void startTimer(long time) {
        bleOpreaTimer.setMethodName(methodName);
        bleOpreaTimer.setSdkMethodInterCallBack(sdkMethodInterCallBack,bluetoothGatt,zhejiangDataHandler);
        handler.postDelayed(bleOpreaTimer, time);
    }

    private void stopTimer() {
        handler.removeCallbacks(bleOpreaTimer);
    }
    /**
     * Handler() binds to the Looper of the thread that constructs BleBase, so construction needs a
     * thread with a Looper, and timeouts run on that thread.
     */
    private Handler handler = new Handler();
    private BleOpreaTimer bleOpreaTimer = new BleOpreaTimer();
    @Override
    public void dataResult(byte[] data) {
        LogUtils.e("接收到指令" + Convert.bytesToHexString(data));
        zhejiangDataHandler.setEncryptionKey(secretKey);
        zhejiangDataHandler.setUserId(userID);
        try {
            // The manufacturer is two decimal digits in the device name: index 5–6 if the name
            // contains '-', else 4–5. They are re-encoded as two hex digits, e.g. "12" becomes
            // "0c". A name that is missing, too short or not digits leaves the previous value.
            if(bluetoothDevice.getName().contains("-")){
                zhejiangDataHandler.setManufactor(String.format("%02x",Integer.parseInt(bluetoothDevice.getName().substring(5, 7))));
            }else{
                zhejiangDataHandler.setManufactor(String.format("%02x",Integer.parseInt(bluetoothDevice.getName().substring(4, 6))));
            }
        }catch (NumberFormatException | NullPointerException | IndexOutOfBoundsException e){
            e.printStackTrace();
        }
        zhejiangDataHandler.detailData(bleType, methodName, data);
    }
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt) {
        stopTimer();
        // A null gatt reports failure through the connect or the disconnect callback, depending on
        // the operation in progress.
        if (gatt == null) {
            resultBean = new ResultBean();
            resultBean.setMsg("蓝牙断开");
            resultBean.setRet(false);
            if (methodName == MethodName.BLECONNECT) {
                sdkMethodInterCallBack.bleConnectCallBack(resultBean);
            } else {
                sdkMethodInterCallBack.disConnectCallBack(resultBean);
            }
            return;
        }
        startTimer(10*1000);
        // A new send command and data handler replace any left from an earlier connection.
        baseSendCommand = new BaseSendCommand(bluetoothGatt);
        // Made with each connection's send command and GATT. Its timeout listener cancels this
        // class's pending operation timer.
        zhejiangDataHandler = new ZHEJIANGDataHandler(sdkMethodInterCallBack, baseSendCommand,bluetoothGatt,onFirmWareUpdateListener,this);
        zhejiangDataHandler.setBleHandleTimerOutListener(new BleHandleTimerOutListener() {
            @Override
            public void timeOut(boolean isZHEJIANGDataHandlerDestory) {
                handler.removeCallbacks(bleOpreaTimer);
            }
        });
        boolean allowToConnect = false;
        // The first service matching either supported UUID picks the module type. With no match
        // the link is dropped, and the close reports the failed connect.
        for (int i = 0; i < gatt.getServices().size(); i++) {
            if (gatt.getServices().get(i).getUuid().toString().equals(BaseSendCommand.YUANZHOU_RX_SERVICE_UUID.toString())) {
                allowToConnect = true;
                baseSendCommand.setBleType(BaseSendCommand.BLE_YUANZHOU);
                break;
            }else  if (gatt.getServices().get(i).getUuid().toString().equals(BaseSendCommand.HC_08_RX_SERVICE_UUID.toString())) {
                allowToConnect = true;
                baseSendCommand.setBleType(BaseSendCommand.BLE_HC_08);
                break;
            }
        }
        // Once notifications are enabled, onDescriptorWrite continues the setup after the
        // descriptor write completes.
        if (allowToConnect) {
            baseSendCommand.enableotification();
        } else {
            closeBleConnect();
        }
    }

    @Override
    public void onDescriptorWrite() {
        // The send thread starts here. Then the handshake goes out as 0x71 for a key or 0x11 for a
        // lock; in firmware mode the firmware-info request is sent instead, and the app decides
        // the next step through checkFirmVersionUpdate.
        baseSendCommand.startSendThread();
        if(onFirmWareUpdateListener==null) {
            baseSendCommand.write((bleType == BleType.BLE_KEY ? 0x71 : 0x11), ParamCommand.getInstance().Handshake("001122334455667788990011"));
        }else {
            //获取固件信息
            baseSendCommand.write(ParamCommand.getInstance().fetchBleFirmWareInfo());
        }
    }

    @Override
    public void deviceCloseConnect() {
        stopTimer();
        resultBean = new ResultBean();
        resultBean.setMsg("蓝牙断开");
        // Closed and nulled so checkParError refuses further commands until the next bleConnect;
        // the connection's send timer ends with it.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        if (baseSendCommand != null) {
            baseSendCommand.stopSendThread();
        }
        bluetoothGatt = null;
        if (zhejiangDataHandler != null) {
            // Drops the data handler's pending next-log message so it cannot fire after the link is
            // gone.
            zhejiangDataHandler.handler.removeMessages(ZHEJIANGDataHandler.LOG_NEXT);
        }
        if (methodName == MethodName.BLEDISCONNECT) {
            resultBean.setRet(true);
            sdkMethodInterCallBack.disConnectCallBack(resultBean);
        } else {
            resultBean.setRet(false);
            sdkMethodInterCallBack.bleConnectCallBack(resultBean);
        }
    }

    /**
     * Non-null only in firmware mode. It makes onDescriptorWrite request firmware info instead of
     * handshaking, and the data handler receives it when it is created.
     */
    private OnFirmWareUpdateListener onFirmWareUpdateListener;

    /**
     * Connects as bleConnect does, then asks the module for its firmware information instead of
     * handshaking; the answer reaches the listener, and the app goes on with
     * checkFirmVersionUpdate. Set after bleConnect, which clears it.
     */
    public void bleConnectForFirmWare(BluetoothDevice bluetoothDevice, Context context, String secretKey, String secretLock,
                                      String userID, boolean isKeyDevice, OnFirmWareUpdateListener onFirmWareUpdateListener) {
        bleConnect(bluetoothDevice, context, secretKey, secretLock, userID, isKeyDevice);
        this.onFirmWareUpdateListener = onFirmWareUpdateListener;
    }
    @Override
    public void onFirmVersionCallBack(String firmVersion) {
        resultBean=new ResultBean();
        resultBean.setRet(true);
        resultBean.setMsg(firmVersion);
        resultBean.setObj(firmVersion);
        onFirmWareUpdateListener.onFirmUpdateCallBack(resultBean,0);
    }

    /**
     * 检查固件版本是否需要进行更新
     * isNeedUpdate:是否需要更新
     * filePath：固件升级文件路径
     */
    public void checkFirmVersionUpdate(boolean isNeedUpdate, String filePath){
        // No update: firmware mode ends, and the same handshake that onDescriptorWrite would have
        // sent goes out.
        if(!isNeedUpdate){
            onFirmWareUpdateListener=null;
            baseSendCommand.write((bleType == BleType.BLE_KEY ? 0x71 : 0x11), ParamCommand.getInstance().Handshake("001122334455667788990011"));
        }else {
            //需要更新时，更新固件信息
            //更新DFU 之前, 先清空发送队列
            baseSendCommand.clearMessage();
            try {
                //从文件读取固件内容
                byte[] dfuContent = getDfuContent(filePath);
                // Only the first 8 of MD5's 16 bytes are sent.
                byte[] dfuContentMD5 = new byte[8];
                //截取MD5的前8字节
                System.arraycopy(md5(dfuContent), 0, dfuContentMD5, 0, 8);
                int cmdNum = 0x00;
                // The header ends with 0x00, 0x0a, the 10-byte length of what follows: 8 MD5 bytes
                // plus {0x08, 0x00}. Its command number is 0, so segments are numbered from 1.
                byte[] dfuHandShakeInfo = publicOperate.linkByteArray(
                        new byte[]{(byte) cmdNum, 0x01, 0x00, 0x0a},//命令头
                        dfuContentMD5,//固件内容的MD5签名
                        new byte[]{0x08, 0x00});
                //发送握手信息
                baseSendCommand.write(DFUProtocol.packageDataInt(dfuHandShakeInfo, true, (byte) 0xf9));
                //定义DFU指令固件内容
                byte[] srcDfuContent = new byte[1024];

                // Segments of 1024 bytes: a 2600-byte file gives 1024, 1024 and 552, numbered 1–3,
                // and the end command gets 4. When the length is an exact multiple of 1024, the
                // last pass has m = 0 and writes an empty segment. cmdNum is cast to a byte, so
                // numbers wrap after 255.
                for (int i = 0; i <= (dfuContent.length / 1024); i++) {//按1024字节分段

                    int m = dfuContent.length - i * 1024;//未传输长度
                    //判断数据量是否大于1024
                    if (m >= 1024) {
                        //拷贝1024字节
                        System.arraycopy(dfuContent, i * 1024, srcDfuContent, 0, 1024);
                    } else {
                        //拷贝小于1024
                        srcDfuContent = new byte[m];
                        System.arraycopy(dfuContent, i * 1024, srcDfuContent, 0, m);
                    }

                    // The segment header carries the length high byte first, e.g. 552 = 0x0228
                    // gives 0x02, 0x28, and 1024 gives 0x04, 0x00.
                    byte[] segmentLength = new byte[2];
                    segmentLength[0] = (byte) (srcDfuContent.length % 0x100); //分段长度低字节
                    segmentLength[1] = (byte) (srcDfuContent.length / 0x100);

                    byte[] segment = publicOperate.linkByteArray(
                            new byte[]{(byte) (++cmdNum), 0x02, segmentLength[1], segmentLength[0]},//命令头
                            srcDfuContent);//分段内容
                    //发送分段
                    baseSendCommand.write(DFUProtocol.packageDataInt(segment, true, (byte) 0xf9));
                }
                byte[] dfuEnd = {(byte) (++cmdNum), 0x03, 0x00, 0x00};//定义DFU结束指令
                //发送DFU结束指令
                baseSendCommand.write(DFUProtocol.packageDataInt(dfuEnd, true, (byte) 0xf9));
            }catch (IOException e){
                // The file read and the MD5 both run before the first write, so on these failures
                // no DFU frame has been queued.
                chekFirmWareUpdateFail(e);
                e.printStackTrace();
            }catch (NoSuchAlgorithmException e){
                chekFirmWareUpdateFail(e);
                e.printStackTrace();
            }

        }
    }

    /**
     * The message comes from the exception and can be null. It goes to the same listener, with
     * second argument 0, as onFirmVersionCallBack.
     */
    private void chekFirmWareUpdateFail(Exception e){
        resultBean=new ResultBean();
        resultBean.setMsg(e.getMessage());
        resultBean.setRet(false);
        onFirmWareUpdateListener.onFirmUpdateCallBack(resultBean,0);
    }

    /**
     * 获取MD5
     */
    private byte[] md5(byte[] bytes) throws NoSuchAlgorithmException{
        // Algorithm names are looked up case-insensitively, so "md5" finds MD5, whose digest is 16
        // bytes.
        MessageDigest digest = MessageDigest.getInstance("md5");//使用MD5
        return digest.digest(bytes);//获取数据的md5值
    }

    /**
     * 获得文件的byte数组
     */
    private byte[] getDfuContent(String path) throws IOException {
        //获取文件
        File f = new File(path);
        //定义文件流
        FileInputStream fileInputStream = new FileInputStream(f);
        //定义读取的byte 数组
        byte[] dataBuffer = new byte[(int) f.length()];
        // read may return fewer bytes than asked for, so the loop runs until the buffer is full or
        // read returns -1 at end of file; an empty file gives an empty array.
        int offset = 0;
        int numRead = 0;
        //读取文件
        while (offset < dataBuffer.length && (numRead = fileInputStream.read(dataBuffer, offset, dataBuffer.length - offset)) >= 0) {
            offset += numRead;
        }
        fileInputStream.close();
        return dataBuffer;
    }

}
