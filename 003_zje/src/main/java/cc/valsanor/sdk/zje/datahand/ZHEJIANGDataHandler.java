/*
 * Turns the bytes the module notifies into callbacks. detailData gathers notifications in rev_str
 * until a frame is whole, sends '~' answers to onFirmVersionCallBackListener, and passes every
 * other frame through BLEProtocol.ParseBLEByteData to dealData. dealData picks the callback by
 * command, and for handshake and 0x80 replies also by the methodName saved on the latest
 * detailData call. Some replies cause further writes through baseSendCommand: a handshake during
 * key opening sends the encrypted authorisation, and each log record is acknowledged and then
 * followed by a LOG_NEXT request. Key, manufacturer, lock ID and times must be set before the
 * reply that uses them arrives.
 */
package cc.valsanor.sdk.zje.datahand;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cc.valsanor.blesdk.SdkMethodInterCallBack;
import cc.valsanor.blesdk.bean.BleInfoEntity;
import cc.valsanor.blesdk.bean.Door;
import cc.valsanor.blesdk.bean.DoorSensor;
import cc.valsanor.blesdk.bean.LockStateEntity;
import cc.valsanor.blesdk.bean.LogEntity;
import cc.valsanor.blesdk.bean.LogType;
import cc.valsanor.blesdk.bean.ResultBean;
import cc.valsanor.blesdk.bean.SpringBolt;
import cc.valsanor.sdk.zje.BaseSendCommand;
import cc.valsanor.sdk.zje.BleHandleTimerOutListener;
import cc.valsanor.sdk.zje.BleType;
import cc.valsanor.sdk.zje.MethodName;
import cc.valsanor.sdk.zje.OnFirmWareUpdateListener;
import cc.valsanor.sdk.zje.ParamCommand;
import cc.valsanor.sdk.zje.gattcalll.OnFirmVersionCallBackListener;
import cc.valsanor.sdk.zje.utils.AES_Encryption;
import cc.valsanor.sdk.zje.utils.CRC16;
import cc.valsanor.sdk.zje.utils.Convert;
import cc.valsanor.sdk.zje.utils.publicOperate;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 数据解析：设备应答转成SdkMethodInterCallBack的回调。
 * <p>
 * 以'~'(0x7E)开头、回车(0x0D)结尾的是模块的固件信息，中间的文本经BLEProtocol.analysePackage解析，
 * 信息交给OnFirmVersionCallBackListener。
 * <p>
 * 其余应答为 FE 命令 长度(2) 内容 CRC(2)，CRC为CRC-16/MODBUS，覆盖命令、长度与内容，高字节在前。
 * 命令即请求的命令字，内容第一个字节是结果（00成功），其后：
 * <pre>
 * 0x11/0x71 握手       8字节设备ID（作为钥匙识别码保存）
 * 0x14/0x74 登记信息   8字节设备编号，7字节时钟yyyyMMddHHmmss，2字节版本，1字节电量
 * 0x13 锁具状态        门、锁舌、门磁各1字节：门为Door的序号(00 SPARE ~ 05 OPENTIMEOUT)，
 *                      锁舌00 POPUP，门磁00 ON、01 OFF，其余为UNKNOWN
 * 0x22/0x82 校时，0x24 设备编号，0x20 开门（锁具），0x80 授权开门/任务（钥匙）：无
 * 0x16/0x76 日志       2字节序号，7字节时间yyyyMMddHHmmss，8字节锁ID，2字节用户ID，1字节结果（00开门成功）；
 *                      序号FFFF表示没有更多日志
 * </pre>
 * 分成几包到达的应答先拼接；分包模式下每包以包序号开头、末包以FE开头，由BLEProtocol去掉包序号后拼接。
 * CRC不符的整帧丢弃。结束一个操作的应答都经监听停止超时定时器。
 */
public class ZHEJIANGDataHandler {

    public static final int LOG_NEXT = 1;

    private final SdkMethodInterCallBack sdkMethodInterCallBack;
    private final BaseSendCommand baseSendCommand;
    private final OnFirmVersionCallBackListener onFirmVersionCallBackListener;
    private BleHandleTimerOutListener bleHandleTimerOutListener;
    private String encryptionKey;
    private String manufactor;
    private String userId;
    private String tempLockId;
    private Date tempStartTime;
    private Date tempEndTime;
    private String keyIdentificaionCode;
    /**
     * While true, dealData drops log replies; the readLogTimeOut() method does not set this flag,
     * so the caller sets it through setReadLogTimeOut.
     */
    private boolean readLogTimeOut;
    /**
     * Gains one entry per log record; readLogCallBack and getLogEntityList hand out this same
     * object, and nothing in this class clears it.
     */
    private final List<LogEntity> logEntityList = new ArrayList<>();
    /**
     * Bytes received so far for the current frame; it is null between frames.
     */
    private byte[] rev_str;
    /**
     * Both this field and methodName are overwritten on every detailData call. dealData uses
     * bleType to mark logs as lock or key, and methodName to route handshake and 0x80 replies.
     */
    private BleType bleType;
    private MethodName methodName;

    /**
     * 消息1：读日志的下一步，向设备请求序号为arg1的日志（arg2为日志命令字）
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LOG_NEXT) {
                // Runs on the main looper, so the next request goes out only after dealData has
                // returned and written its acknowledgement. For example, arg1 4 is written as
                // sequence "0004".
                baseSendCommand.write(msg.arg2, ParamCommand.getInstance().readingLog("00", String.format("%04X", msg.arg1)));
            }
        }
    };

    /**
     * The gatt and the update listener are not needed here: firmware information goes to
     * onFirmVersionCallBackListener, and everything is written through baseSendCommand.
     */
    public ZHEJIANGDataHandler(SdkMethodInterCallBack sdkMethodInterCallBack, BaseSendCommand baseSendCommand,
                               BluetoothGatt bluetoothGatt, OnFirmWareUpdateListener onFirmWareUpdateListener,
                               OnFirmVersionCallBackListener onFirmVersionCallBackListener) {
        this.sdkMethodInterCallBack = sdkMethodInterCallBack;
        this.baseSendCommand = baseSendCommand;
        this.onFirmVersionCallBackListener = onFirmVersionCallBackListener;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public String getManufactor() {
        return manufactor;
    }

    public void setManufactor(String manufactor) {
        this.manufactor = manufactor;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTempLockId(String tempLockId) {
        this.tempLockId = tempLockId;
    }

    /**
     * 钥匙开门授权的起止时间
     */
    public void setTempTime(Date tempStartTime, Date tempEndTime) {
        this.tempStartTime = tempStartTime;
        this.tempEndTime = tempEndTime;
    }

    /**
     * 握手应答中的设备ID，未握手时为null
     */
    public String getKeyIdentificaionCode() {
        return keyIdentificaionCode;
    }

    /**
     * Returns the live list of the current log read.
     */
    public List<LogEntity> getLogEntityList() {
        return logEntityList;
    }

    public void setReadLogTimeOut(boolean readLogTimeOut) {
        this.readLogTimeOut = readLogTimeOut;
    }

    public void setBleHandleTimerOutListener(BleHandleTimerOutListener bleHandleTimerOutListener) {
        this.bleHandleTimerOutListener = bleHandleTimerOutListener;
    }

    /**
     * 处理接收到的数据
     */
    public void detailData(BleType bleType, MethodName methodName, byte[] data) {
        this.bleType = bleType;
        this.methodName = methodName;
        // The first notification becomes the buffer and later ones are appended, so a frame split
        // over several notifications is examined whole each time.
        rev_str = rev_str == null ? data : publicOperate.linkByteArray(rev_str, data);
        // Only the first byte of the joined buffer decides the path, so the later pieces of a '~'
        // answer join it even though they don't start with 0x7E.
        if (rev_str[0] == 0x7E) {
            //固件信息，收到回车才完整
            if (rev_str[rev_str.length - 1] == 0x0D) {
                // Bytes 1 to length-2 are the text between '~' and the carriage return, read as
                // ASCII.
                PublicDataBean publicDataBean = BLEProtocol.analysePackage(
                        new String(rev_str, 1, rev_str.length - 2, StandardCharsets.US_ASCII));
                // The buffer is cleared before the status is checked. A rejected answer is
                // therefore dropped with no stopTimer call, and the operation ends by its timeout.
                rev_str = null;
                if (publicDataBean.getRevStatus() == 1) {
                    stopTimer();
                    onFirmVersionCallBackListener.onFirmVersionCallBack(publicDataBean.getInfo());
                }
            }
            return;
        }
        // Always gets the whole joined buffer, together with the split-mode flag that tells the
        // parser to strip packet numbers.
        BleResult bleResult = BLEProtocol.ParseBLEByteData(rev_str, baseSendCommand.isSubpackage());
        if (bleResult.getReturnStatus() == BLEProtocol.BLE_RETURN_CONTINUED) {
            //数据不完整,等待后续数据；分包模式下已由BLEProtocol保存
            if (baseSendCommand.isSubpackage()) {
                rev_str = null;
            }
            return;
        }
        // Reached for success and for every other final status, such as a CRC mismatch; the frame
        // is finished either way, and only a success reaches dealData.
        rev_str = null;
        if (bleResult.getReturnStatus() == BLEProtocol.BLE_RETURN_SUCCESS) {
            dealData(bleResult.getCommand(), bleResult.getContent());
        }
    }

    private void dealData(int command, String content) {
        // The first content byte is the result code, so "00" at the start means success for every
        // command below.
        boolean ok = content.startsWith("00");
        ResultBean resultBean;
        switch (command) {
            case 0x11:
            case 0x71:
                //握手
                if (ok) {
                    // Characters 2 to 18 are bytes 1 to 8, the device ID. A failed handshake
                    // leaves any earlier ID in place.
                    keyIdentificaionCode = content.substring(2, 18);
                }
                // The handshake only produces a callback for a connect or a key opening; for other
                // method names only the ID is kept.
                if (methodName == MethodName.BLECONNECT) {
                    stopTimer();
                    sdkMethodInterCallBack.bleConnectCallBack(result(ok, "蓝牙连接成功", "蓝牙连接失败"));
                } else if (methodName == MethodName.OPENDOORO) {
                    //钥匙开门：握手后下发该锁的授权
                    if (ok) {
                        // The timer keeps running, because the opening ends only with the 0x80
                        // reply to this authorisation.
                        sendOpenAuthorisation();
                    } else {
                        stopTimer();
                        sdkMethodInterCallBack.openLockCallBack(result(false, "开门成功", "开门失败"));
                    }
                }
                break;
            case 0x14:
            case 0x74:
                //登记信息
                if (methodName == MethodName.READLOCKCODE) {
                    stopTimer();
                    resultBean = result(ok, "获取设备编码成功", "获取设备编码失败");
                    // Characters 2 to 18 hold the 8-byte device number.
                    resultBean.setObj(ok ? content.substring(2, 18) : null);
                    sdkMethodInterCallBack.getLockCodeCallBack(resultBean);
                } else if (methodName == MethodName.READBLEINFO) {
                    stopTimer();
                    resultBean = result(ok, "获取设备信息成功", "获取设备信息失败");
                    if (ok) {
                        BleInfoEntity bleInfoEntity = new BleInfoEntity();
                        // Characters 18 to 32 are the 7-byte clock, 32 to 36 the 2-byte version,
                        // and 36 to 38 the battery byte read as hex, so 5A gives 90.
                        bleInfoEntity.setClock(Convert.timeTampToDate(content.substring(18, 32)));
                        bleInfoEntity.setHardwareVersion(content.substring(32, 36));
                        bleInfoEntity.setFirmwareVersion(content.substring(32, 36));
                        bleInfoEntity.setBatteryPower(Integer.parseInt(content.substring(36, 38), 16));
                        resultBean.setObj(bleInfoEntity);
                    }
                    sdkMethodInterCallBack.getBleInfoCallBack(resultBean);
                }
                break;
            case 0x13:
                //锁具状态
                stopTimer();
                resultBean = result(ok, "读取锁具状态成功", "读取锁具状态失败");
                if (ok) {
                    int[] states = Convert.hexStringToInts(content.substring(2, 8));
                    LockStateEntity lockStateEntity = new LockStateEntity();
                    // A door byte above UNKNOWN's ordinal is clamped to UNKNOWN instead of
                    // indexing past the enum values.
                    lockStateEntity.setDoorStat(Door.values()[Math.min(states[0], Door.UNKNOWN.ordinal())]);
                    lockStateEntity.setSpringBoltStat(states[1] == 0 ? SpringBolt.POPUP : SpringBolt.UNKNOWN);
                    lockStateEntity.setDoorSensorStat(states[2] == 0 ? DoorSensor.ON : states[2] == 1 ? DoorSensor.OFF : DoorSensor.UNKNOWN);
                    resultBean.setObj(lockStateEntity);
                }
                sdkMethodInterCallBack.getLockStateCallBack(resultBean);
                break;
            case 0x22:
            case 0x82:
                stopTimer();
                sdkMethodInterCallBack.setBleClockCallBack(result(ok, "下发时钟成功", "下发时钟失败"));
                break;
            case 0x24:
                stopTimer();
                resultBean = result(ok, "编码成功", "编码失败");
                // The reply carries no number, so the ID stored by setTempLockId is returned as
                // the result.
                resultBean.setObj(ok ? tempLockId : null);
                sdkMethodInterCallBack.initLockCodeCallBack(resultBean);
                break;
            case 0x20:
                stopTimer();
                sdkMethodInterCallBack.openLockCallBack(result(ok, "开门成功", "开门失败"));
                break;
            case 0x80:
                stopTimer();
                // Key opening and task sending both end with this reply, and the stored methodName
                // decides which callback it becomes.
                if (methodName == MethodName.SETTASK) {
                    sdkMethodInterCallBack.setTaskCallBack(result(ok, "任务下发成功", "任务下发失败"));
                } else {
                    sdkMethodInterCallBack.openLockCallBack(result(ok, "开门成功", "开门失败"));
                }
                break;
            case 0x16:
            case 0x76:
                //日志；超时后到达的不再处理
                if (readLogTimeOut) {
                    break;
                }
                // A failed result or sequence FFFF ends the read. The result is true only if at
                // least one record arrived, and the list is sent either way.
                if (!ok || content.substring(2, 6).equals("FFFF")) {
                    stopTimer();
                    resultBean = result(!logEntityList.isEmpty(), "日志获取成功", "无日志");
                    resultBean.setObj(logEntityList);
                    sdkMethodInterCallBack.readLogCallBack(resultBean);
                    break;
                }
                LogEntity logEntity = new LogEntity();
                // Characters 6 to 20 are the time, 20 to 36 the lock ID, 36 to 40 the user ID, and
                // 40 to 42 the result byte.
                logEntity.setActionDate(Convert.timeTampToDate(content.substring(6, 20)));
                logEntity.setLockId(content.substring(20, 36));
                logEntity.setUserId(content.substring(36, 40));
                logEntity.setSuccess(content.substring(40, 42).equals("00"));
                logEntity.setLogType(bleType == BleType.BLE_LOCK ? LogType.LOCK : LogType.KEY);
                logEntityList.add(logEntity);
                //回传收到，再请求下一条
                baseSendCommand.write(command, ParamCommand.getInstance().logcallBackSendResult("00"));
                // The sequence is read as hex and increased by one: 000A gives 11, which the
                // handler writes back as 000B.
                handler.obtainMessage(LOG_NEXT, Integer.parseInt(content.substring(2, 6), 16) + 1, command).sendToTarget();
                break;
            default:
                break;
        }
    }

    /**
     * 钥匙开门授权：与BleBase.setTask相同的0x80帧，锁为暂存的锁ID，有效期为开门调用给的起止日期
     * （起始日000000至结束日235959），结束时间取endTim。
     */
    private void sendOpenAuthorisation() {
        // Needs tempLockId, manufactor, both dates and encryptionKey to be set before the
        // handshake reply arrives.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // Pads the lock ID with F to 16 hex digits, so 1234 becomes 1234FFFFFFFFFFFF; an ID longer
        // than 16 characters makes substring throw.
        String lockInde = tempLockId + "FFFFFFFFFFFFFFFF".substring(0, 16 - tempLockId.length());
        // The plain text is 78 bytes. That is 19 bytes from AA through the fixed digits, 7 each
        // for the start and end times, 8 for the lock, 8 random, 16 fixed flag bytes and 13
        // random.
        String cSrc = "AA" + manufactor + "3300000001000000000000123456789012" + sdf.format(tempStartTime) + "000000"
                + sdf.format(tempEndTime) + "235959" + lockInde
                + Convert.getRandomString(16) + "01010101010101010101010100010100" + Convert.getRandomString(26);
        int[] src = Convert.hexStringToInts(cSrc);
        // Appending the CRC high byte first makes 80 bytes, which is five whole AES blocks, as
        // NoPadding requires.
        cSrc = cSrc + String.format("%04X", CRC16.GeneralCRCFun(src, src.length));
        // The last field is the end time to the second: the formatted date with its separators
        // removed and its milliseconds cut off, so 2031-02-05 18:30:45.000 gives 20310205183045.
        baseSendCommand.write(0x80, ParamCommand.getInstance().openDoorByKey(AES_Encryption.encrypt(cSrc, encryptionKey),
                "0000", Convert.DateStrDealServerStr(tempEndTime).replace("-", "").replace(" ", "").replace(":", "")
                        .replace(".", "").substring(0, 14)));
    }

    /**
     * 读日志超时：结束这次读取，回调已读到的日志
     */
    public void readLogTimeOut() {
        stopTimer();
        // Removing pending LOG_NEXT messages stops the request loop. The result is true even with
        // an empty list, so the null fail message is never used.
        handler.removeMessages(LOG_NEXT);
        ResultBean resultBean = result(true, "日志获取超时", null);
        resultBean.setObj(logEntityList);
        sdkMethodInterCallBack.readLogCallBack(resultBean);
    }

    /**
     * The message is chosen by ret, so a caller may pass null for the branch it never takes.
     */
    private ResultBean result(boolean ret, String success, String fail) {
        ResultBean resultBean = new ResultBean();
        resultBean.setRet(ret);
        resultBean.setMsg(ret ? success : fail);
        return resultBean;
    }

    /**
     * 停止定时器
     */
    private void stopTimer() {
        // Does nothing until setBleHandleTimerOutListener has been called.
        if (bleHandleTimerOutListener != null) {
            bleHandleTimerOutListener.timeOut(false);
        }
    }
}
