/*
 * Joins BLE notification chunks into one buffer and passes it to KeyBlueToothProtocol until a
 * whole reply frame parses. The handler then dispatches on the reply type and sends a ResultBean
 * to the matching SdkMethodInterCallBack method. methodName records the SDK operation in progress,
 * and it picks the callback for reply types that several operations share, such as the key ID and
 * task-rule replies. Multi-step flows continue by writing the next command through
 * baseSendCommand: key initialisation is area level, then customer code, then key ID, and log
 * reading is a count, then one entry at a time. Where an operation ends, stopTimer tells the
 * listener timeOut(false). State that persists between calls includes the receive buffer, the
 * shared resultBean and bleInfoEntity used by the device-info read, and the log count and list.
 */
package cc.valsanor.sdk.yisuo.datahand;

import cc.valsanor.blesdk.SdkMethodInterCallBack;
import cc.valsanor.blesdk.bean.BleInfoEntity;
import cc.valsanor.blesdk.bean.Door;
import cc.valsanor.blesdk.bean.DoorSensor;
import cc.valsanor.blesdk.bean.LockStateEntity;
import cc.valsanor.blesdk.bean.LogEntity;
import cc.valsanor.blesdk.bean.ResultBean;
import cc.valsanor.blesdk.bean.SpringBolt;
import cc.valsanor.sdk.yisuo.BaseSendCommand;
import cc.valsanor.sdk.yisuo.BleHandleTimerOutListener;
import cc.valsanor.sdk.yisuo.MethodName;
import cc.valsanor.sdk.yisuo.ParamCommand;
import cc.valsanor.sdk.yisuo.utils.Convert;
import cc.valsanor.sdk.yisuo.utils.publicOperate;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据解析
 */
public class YISUODataHander {
    //蓝牙数据包组
    byte[] rev_str;
    /**
     * Overwritten by every detailData call before parsing, so a reply is always judged by the
     * method name of the latest incoming chunk; the BLECONNECT resets below last only until the
     * next call.
     */
    private MethodName methodName;

    private SdkMethodInterCallBack sdkMethodInterCallBack;

    /**
     * Most branches replace this with a fresh bean, but the clock and key-version branches write
     * into whichever bean the power branch created last.
     */
    ResultBean resultBean;
    BaseSendCommand baseSendCommand;
    /**
     * Created only in the power branch and then filled by the clock and version replies, so its
     * contents span several separate frames.
     */
    BleInfoEntity bleInfoEntity;
    /***************************读取日志变量*******************************/
    /**
     * 读取日志是否超时
     */

    public boolean readLogTimeOut = false;

    /**
     * The flag is checked only in the log-entry branch, after an entry has been stored, so setting
     * it ends the read at the next entry reply rather than at once.
     */
    public void setReadLogTimeOut(boolean readLogTimeOut) {
        this.readLogTimeOut = readLogTimeOut;
    }

    /**
     * 剩余日志数量
     */
    private int surplusLogNum = 0;
    /**
     * One list instance is filled across entry replies and handed out by the getter and in result
     * beans, so anyone holding it also sees later clears and additions.
     */
    private List<LogEntity> logEntityList = new ArrayList<>();

    public List<LogEntity> getLogEntityList() {
        return logEntityList;
    }

    /**
     * Holds the number of entries still expected: it is set from the hex count reply, lowered by
     * one per entry, and zeroed on completion or timeout.
     */
    public void setSurplusLogNum(int surplusLogNum) {
        this.surplusLogNum = surplusLogNum;
    }

    public int getSurplusLogNum() {
        return surplusLogNum;
    }
    /***************************读取日志变量*******************************/

    BleHandleTimerOutListener bleHandleTimerOutListener;

    /**
     * The timer listener is attached later through its setter; until then stopTimer does nothing.
     */
    public YISUODataHander(SdkMethodInterCallBack sdkMethodInterCallBack, BaseSendCommand baseSendCommand) {
        this.sdkMethodInterCallBack = sdkMethodInterCallBack;
        this.baseSendCommand = baseSendCommand;
    }

    /**
     * Each chunk is appended and the whole buffer is re-parsed. For example, a frame that arrives
     * as 20 bytes and then 6 bytes keeps waiting after the first call, and it parses as a 26-byte
     * buffer on the second call.
     */
    public void detailData(MethodName methodName, byte[] datas) {
        this.methodName = methodName;
        if (rev_str == null) {
            rev_str = datas;
        } else {
            rev_str = publicOperate.linkByteArray(rev_str, datas);
        }
        BleReturn ARtn = KeyBlueToothProtocol.ParseSmartKey(rev_str);

        switch (ARtn.resStatus) {
            case 0:
                //解析数据正确
                rev_str = null;
                dealData(ARtn);
                break;
            case -2:
                //解析数据错误
                rev_str = null;
                break;
            default:
                //等待下一包数据
                break;
        }
    }


    /**
     * 解析数据
     *
     * @param ARtn
     */
    private void dealData(BleReturn ARtn) {
        // Fills what, status and contentOb; the switch matches what against the protocol's labels.
        KeyBlueToothProtocol.ParseReturnDetail(ARtn);
        switch (ARtn.what) {
            // A clock reply finishes its operation on its own, so the timer is stopped after
            // reporting in either outcome.
            case KeyBlueToothProtocol.RTN_03_ISSUED_CLOCK:
                //下发时钟
                resultBean = new ResultBean();
                resultBean.setRet(ARtn.status == 0);
                resultBean.setMsg(ARtn.status == 0 ? "下发时钟成功" : "下发时钟失败");
                sdkMethodInterCallBack.setBleClockCallBack(resultBean);
                stopTimer();
                break;
            case KeyBlueToothProtocol.RTN_01_GET_KEY_ID:
                //读取钥匙ID
                stopTimer();
                resultBean = new ResultBean();

                // The same key-ID reply closes two operations: under INITKEY it is the last step
                // of initialisation, otherwise it answers a plain key-code read. The ID text is
                // attached only when status is 0.
                if (methodName == MethodName.INITKEY) {
                    resultBean.setRet(ARtn.status == 0);
                    resultBean.setMsg(ARtn.status == 0 ? "初始化钥匙成功" : "初始化钥匙失败");
                    resultBean.setObj(ARtn.status == 0 ? ARtn.contentOb.toString() : null);
                    sdkMethodInterCallBack.initKeyCallBack(resultBean);
                } else {
                    resultBean.setRet(ARtn.status == 0);
                    resultBean.setMsg(ARtn.status == 0 ? "获取钥匙编码成功" : "获取钥匙编码失败");
                    resultBean.setObj(ARtn.status == 0 ? ARtn.contentOb.toString() : null);
                    sdkMethodInterCallBack.getKeyCodeCallBack(resultBean);
                }

                break;
            // Starts a device-info read. bleInfoEntity and resultBean created here are reused by
            // the clock and key-version replies, so this reply has to arrive before them.
            case KeyBlueToothProtocol.RTN_01_GET_POWER:
                //读取电量
                resultBean = new ResultBean();
                bleInfoEntity = new BleInfoEntity();
                // Only status 1 counts as failure here. Any other status parses contentOb as a
                // decimal integer, so "85" gives 85, and leaves the timer running for the clock
                // and version replies.
                if (ARtn.status == 1) {
                    resultBean.setMsg("获取设备信息失败");
                    resultBean.setRet(false);
                    sdkMethodInterCallBack.getBleInfoCallBack(resultBean);
                    stopTimer();
                } else {
                    //成功
                    bleInfoEntity.setBatteryPower(Integer.parseInt(ARtn.contentOb.toString()));
                }
                break;
            // Unlike the power and version branches, this one stops the timer on success too, so
            // the clock reply is the point where the device-info read is reported complete.
            case KeyBlueToothProtocol.RTN_01_GET_CLOCK:
                //读取时钟
                if (ARtn.status == 1) {
                    //失败
                    resultBean.setMsg("获取设备信息失败");
                    resultBean.setRet(false);
                    sdkMethodInterCallBack.getBleInfoCallBack(resultBean);
                } else {
                    //成功

                    bleInfoEntity.setClock(Convert.timeTampToDate(ARtn.contentOb.toString()));
                    resultBean.setObj(bleInfoEntity);
                    resultBean.setMsg("钥匙信息获取成功");
                    resultBean.setRet(true);

                    sdkMethodInterCallBack.getBleInfoCallBack(resultBean);
                }
                stopTimer();
                break;
            // This is the second step of initialisation. Success asks for the key ID and leaves
            // the timer running; failure ends the chain with a fresh failed bean.
            case KeyBlueToothProtocol.RTN_01_ISSUED_CUSTOMER_CODE:
                //下发客户码
                if (ARtn.status == 0) {
                    //成功,读取钥匙ID
                    baseSendCommand.write(1, ParamCommand.getInstance().getKeyIDCmd());
                } else {
                    //失败,回调
                    stopTimer();
                    resultBean = new ResultBean();
                    resultBean.setMsg("初始化钥匙失败");
                    resultBean.setRet(false);
                    sdkMethodInterCallBack.initKeyCallBack(resultBean);
                }

                break;
            // This is the first step of key initialisation. On success it sends the customer code,
            // that reply sends the ID read, and the ID reply under INITKEY reports through
            // initKeyCallBack. The timer only stops at the end of the chain or on a failure.
            case KeyBlueToothProtocol.RTN_01_ISSUED_AREALV:
                //下发区域级数
                if (ARtn.status == 0) {
                    //成功,下发客户码

                    baseSendCommand.write(1, ParamCommand.getInstance().issuedKeyCustomCode("FFFF0A010101"));
                } else {
                    //失败
                    resultBean = new ResultBean();
                    resultBean.setRet(false);
                    resultBean.setMsg("初始化钥匙失败");
                    sdkMethodInterCallBack.initKeyCallBack(resultBean);
                    stopTimer();
                }

                break;
            // This is a single-reply operation: the result goes to initLockCodeCallBack and the
            // timer stops in both outcomes.
            case KeyBlueToothProtocol.RTN_01_ISSUED_LOCK_CODE:
                //下发锁编码
                resultBean = new ResultBean();
                resultBean.setMsg(ARtn.status == 0 ? "锁具编码成功" : "锁具编码失败");
                resultBean.setRet(ARtn.status == 0);
                sdkMethodInterCallBack.initLockCodeCallBack(resultBean);
                stopTimer();
                break;

            case KeyBlueToothProtocol.RTN_01_GET_LOG_NUM:
                //读取日志条数
                //按16进制解析
                setSurplusLogNum(Integer.parseInt(ARtn.contentOb.toString(), 16));
                if (getSurplusLogNum() == 0) {
                    //无日志
                    stopTimer();
                    resultBean = new ResultBean();
                    resultBean.setMsg("无日志");
                    resultBean.setRet(false);
                    sdkMethodInterCallBack.readLogCallBack(resultBean);
                    methodName = MethodName.BLECONNECT;
                } else {
                    //有日志
                    if (logEntityList == null) {
                        logEntityList = new ArrayList<>();
                    }
                    // The list is emptied before the first request, so entries from an earlier
                    // read do not carry into this one.
                    logEntityList.clear();
                    baseSendCommand.write(1, ParamCommand.getInstance().getLogCmd(1, 1, 65535, 1));
                }
                break;
            case KeyBlueToothProtocol.RTN_01_GET_LOG:
                //读取日志
                baseSendCommand.write(1, ParamCommand.getInstance().unReadLogClear(65535, 1));
                // With a count of 3, three entry replies take it from 3 to 2, then 1, then 0, and
                // the third reply reports all three entries.
                surplusLogNum--;
                if (logEntityList == null) {
                    logEntityList = new ArrayList<>();
                }
                // An entry that arrives while methodName is anything other than READLOG starts a
                // fresh list that holds only that entry.
                if (methodName != MethodName.READLOG) {
                    logEntityList.clear();
                }

                logEntityList.add((LogEntity) ARtn.contentOb);
                // The timeout is checked after the entry is stored, so the timeout report includes
                // this entry and no further request is written.
                if (readLogTimeOut) {
                    //读取日志超时
                    readLogTimeOut();
                    methodName = MethodName.BLECONNECT;
                    return;
                }
                if (getSurplusLogNum() > 0) {
                    //日志未获取完
                    baseSendCommand.write(1, ParamCommand.getInstance().getLogCmd(1, 1, 65535, 1));
                } else {
                    //日志全部获取完毕
                    stopTimer();
                    // The count is zeroed here as well as decremented, so the completion state
                    // always leaves it at exactly 0.
                    setSurplusLogNum(0);
                    resultBean = new ResultBean();
                    resultBean.setRet(true);
                    resultBean.setMsg("日志获取成功");
                    resultBean.setObj(logEntityList);

                    if (logEntityList == null || logEntityList.size() == 0) {
                        return;
                    }
                    sdkMethodInterCallBack.readLogCallBack(resultBean);
                    methodName = MethodName.BLECONNECT;
                }
                break;
            case KeyBlueToothProtocol.RTN_01_ISSUED_TASKRULE:
                //下发规则
                resultBean = new ResultBean();
                // Task-rule replies serve two operations: under OPENDOORO they report an unlock to
                // openLockCallBack, and otherwise a task delivery to setTaskCallBack.
                if (methodName == MethodName.OPENDOORO) {
                    resultBean.setMsg(ARtn.status == 0 ? "开门成功" : "开门失败");
                    resultBean.setRet(ARtn.status == 0);
                    sdkMethodInterCallBack.openLockCallBack(resultBean);
                } else {
                    resultBean.setMsg(ARtn.status == 0 ? "任务下发成功" : "任务下发失败");
                    resultBean.setRet(ARtn.status == 0);
                    sdkMethodInterCallBack.setTaskCallBack(resultBean);
                }

                stopTimer();
                break;
            case KeyBlueToothProtocol.RTN_01_GET_KEY_VERSION:
                //读取钥匙版本
                if (ARtn.status == 1) {
                    //失败
                    resultBean.setMsg("获取钥匙信息失败");
                    resultBean.setRet(false);
                    sdkMethodInterCallBack.getBleInfoCallBack(resultBean);
                    stopTimer();
                } else {
                    //成功
                    bleInfoEntity.setFirmwareVersion(ARtn.contentOb.toString());
                    bleInfoEntity.setHardwareVersion(ARtn.contentOb.toString());

                }
                break;
            case KeyBlueToothProtocol.RTN_04_LOCKID:
                //锁ID获取
                resultBean = new ResultBean();
                resultBean.setMsg(ARtn.status == 0 ? "获取锁ID成功" : "获取锁ID失败");
                // Success is status 0 here, so any non-zero status, not only 1, reports failure.
                resultBean.setRet(ARtn.status == 0);
                // A refused answer carries no ID, so obj stays null.
                resultBean.setObj(ARtn.status == 0 ? ARtn.contentOb.toString() : null);
                sdkMethodInterCallBack.getLockCodeCallBack(resultBean);
                stopTimer();
                break;
            case KeyBlueToothProtocol.READLOCKSTATES:


                //读取锁具状态
                stopTimer();
                resultBean = new ResultBean();
                if (ARtn.status == 1) {
                    //失败
                    resultBean.setRet(false);
                    resultBean.setMsg("读取锁具状态失败");
                    sdkMethodInterCallBack.getLockStateCallBack(resultBean);
                } else {
                    //成功
                    LockStateEntity lockStateEntity = new LockStateEntity();
                    // contentOb is read as hex text in three two-character fields: door state,
                    // bolt state (00 retracted, 01 popped up), then door sensor. For example
                    // "030100" gives OPEN, POPUP and ON.
                    // Any other pair maps to UNKNOWN, and the text needs at least six characters.
                    switch (ARtn.contentOb.toString().substring(0, 2)) {
                        // Both FF and 02 map to SPARE.
                        case "FF":
                            lockStateEntity.setDoorStat(Door.SPARE);
                            break;
                        case "00":
                            lockStateEntity.setDoorStat(Door.UNLOCK);
                            break;
                        case "01":
                            lockStateEntity.setDoorStat(Door.CLOSE);
                            break;
                        case "02":
                            lockStateEntity.setDoorStat(Door.SPARE);
                            break;
                        case "03":
                            lockStateEntity.setDoorStat(Door.OPEN);
                            break;
                        case "04":
                            lockStateEntity.setDoorStat(Door.BREAKLOCK);
                            break;
                        case "05":
                            lockStateEntity.setDoorStat(Door.OPENTIMEOUT);
                            break;
                        default:
                            lockStateEntity.setDoorStat(Door.UNKNOWN);
                            break;

                    }
                    switch (ARtn.contentOb.toString().substring(2, 4)) {
                        case "00":
                            lockStateEntity.setSpringBoltStat(SpringBolt.RETRACT);
                            break;
                        case "01":
                            lockStateEntity.setSpringBoltStat(SpringBolt.POPUP);
                            break;
                        default:
                            lockStateEntity.setSpringBoltStat(SpringBolt.UNKNOWN);
                            break;

                    }
                    switch (ARtn.contentOb.toString().substring(4, 6)) {
                        case "00":
                            lockStateEntity.setDoorSensorStat(DoorSensor.ON);
                            break;
                        case "01":
                            lockStateEntity.setDoorSensorStat(DoorSensor.OFF);
                            break;
                        default:
                            lockStateEntity.setDoorSensorStat(DoorSensor.UNKNOWN);
                            break;

                    }
                    resultBean.setObj(lockStateEntity);
                    resultBean.setRet(true);
                    resultBean.setMsg("读取锁具状态成功");
                    sdkMethodInterCallBack.getLockStateCallBack(resultBean);
                }
                break;
        }
    }

    /**
     * This is also callable from outside the handler. It reports ret true with a timeout message
     * and whatever entries have been collected, possibly none, and zeroes the remaining count.
     */
    public void readLogTimeOut() {
        stopTimer();
        setSurplusLogNum(0);
        resultBean = new ResultBean();
        resultBean.setRet(true);
        resultBean.setMsg("日志获取超时");
        resultBean.setObj(logEntityList);
        sdkMethodInterCallBack.readLogCallBack(resultBean);
    }

    /**
     * Passes false to the listener's timeOut; when no listener has been set the call does nothing.
     */
    public void stopTimer() {
        if (bleHandleTimerOutListener != null)
            bleHandleTimerOutListener.timeOut(false);
    }

    /**
     * This can be replaced at any time, because stopTimer reads the field on each call rather than
     * keeping its own copy.
     */
    public void setBleHandleTimerOutListener(BleHandleTimerOutListener bleHandleTimerOutListener) {
        this.bleHandleTimerOutListener = bleHandleTimerOutListener;
    }
}
