/*
 * Builds the content values of each command, to which BaseSendCommand.write adds the header, type,
 * length and checksum. The lazily made single instance holds no state, so every call returns a new
 * array built from its arguments.
 */
package cc.valsanor.sdk.hc;

import cc.valsanor.sdk.hc.utils.Convert;
import cc.valsanor.sdk.hc.utils.publicOperate;

public class ParamCommand {

    private static ParamCommand paramCommand;

    public static ParamCommand getInstance(){
        if(paramCommand==null){
            paramCommand=new ParamCommand();
        }
        return paramCommand;
    }

    /**
     * 激活连接
     *
     * @return
     */
    public int[] activateConnect() {
            // A fixed hex string, appended after the two values 0x02 0x10.
            int[] bytes = Convert.hexStringToInts("5623890111f243af");

        return publicOperate.linkIntArray(new int[]{
                0x02, 0x10},bytes);
    }

    /**
     * 下发钥匙params所需状态
     *
     * @param status 开锁状态
     * @return
     */
    public int[] issuedKeyStatus(int status) {
        /**************核对所需要数据**************/
        int[] temp = {0x02, 0x01, 0x01};
        // status replaces the third value; for example, status 0 gives {0x02, 0x01, 0x00}.
        temp[2] = status;
        return temp;
    }

    /**
     * 获取门锁绑定状态
     * @return
     */
    public int[] bind() {
        return new int[]{0x01};
    }

    /**
     * 0x5 数据重置
     *
     * @return
     */
    public int[] reset(int resetNum) {
        return publicOperate.linkIntArray(new int[][]{{0x02, 0x05, resetNum}});
    }

    //订单清空
    public int[] resetLockInfoCmd(int type) {
        /**************核对所需要数据**************/
        //ff:全部清空，01：某个用户清空
        int[] temp = new int[2];
        temp[0] = 0x81;
        // BleBase passes 0xff, so all permissions are cleared before a new code is issued.
        temp[1] = type;
        return temp;
    }

    //下发开锁任务
    public int[] issuedOpenLockCmd(String customerCode, String lockCode, String appTime, String startTime,
                                   String endTime, String userId, String IMEI) {
        /**************核对所需要数据**************/
        //命令头
        int[] temp1 = {0x01};
        //序列号
        int[] serialNum = {0x01};
        //未用
        int[] backup0 = new int[1];
        //后台app编码
        int[] customerCodes = Convert.hexStringToInts(customerCode);
        //未用
        int[] backup1 = new int[4];
        int[] lockCodes = Convert.hexStringToInts(lockCode);
        int[] appTimes = Convert.hexStringToInts(appTime);
        int[] startTimes = Convert.hexStringToInts(startTime);
        int[] endTimes = Convert.hexStringToInts(endTime);
        int[] userIds = Convert.hexStringToInts(userId);
        //在左边补齐为2
        userIds = publicOperate.completBytesStart(userIds,2);
        int[] IMEIs = Convert.hexStringToInts(IMEI);
        //未用
        int[] backup2 = new int[40];
        // Order: serial, command head, one reserved zero, customer code, four reserved zeros, lock
        // code, app time, start time, end time, user id, IMEI field, then 40 reserved zeros.
        return publicOperate.linkIntArray(serialNum, temp1, backup0, customerCodes, backup1, lockCodes, appTimes,
                startTimes, endTimes, userIds, IMEIs, backup2);
    }

    //设备基本信息
    public int[] getLockInfoCmd() {
        return new int[]{0x82, 0x01};
    }

    //未读取日志清空
    public int[] unReadLogClear(int logStart, int logNum) {
        /**************核对所需要数据**************/
        int[] temp = {0x02, 0x0c, 0x01, 0x01};
        int[] numStart = new int[2];
        // Start and count are each split into high and low byte. For example, logStart 300 and
        // logNum 5 give 01 2C 00 05, so the result is 02 0C 01 01 01 2C 00 05.
        numStart[0] = (logStart / 256) & 0xff;
        numStart[1] = (logStart % 256) & 0xff;
        int[] numNum = new int[2];
        numNum[0] = (logNum / 256) & 0xff;
        numNum[1] = (logNum % 256) & 0xff;
        return publicOperate.linkIntArray(temp, numStart, numNum);
    }



}
