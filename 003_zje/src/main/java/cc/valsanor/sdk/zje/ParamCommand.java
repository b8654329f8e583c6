/*
 * Builds command parameter payloads as int arrays by turning hex strings into ints with
 * Convert.hexStringToInts. Methods with several fields join the pieces in a fixed order with
 * publicOperate.linkIntArray, and commands without parameters return an empty array. The class
 * keeps no state besides its single shared instance, so the methods can be called in any order.
 */
package cc.valsanor.sdk.zje;

import cc.valsanor.sdk.zje.utils.Convert;
import cc.valsanor.sdk.zje.utils.publicOperate;

public class ParamCommand {
    private static ParamCommand paramCommand=null;
    /**
     * Creates the instance on the first call and returns the same object on every later call.
     */
    public static ParamCommand getInstance(){
      if (paramCommand==null){
          paramCommand=new ParamCommand();
      }
        return paramCommand;
    }

    /**
     * 存储手机生成的随机数
     * @param radomNum
     * @return
     */
    public int[] Handshake(String radomNum){
        // No length is checked, so the field width is set by how the caller formats the hex
        // string.
        return Convert.hexStringToInts(radomNum);
    }

    /**
     * 存储手机生成的随机数、手机时间、明文密钥编号、任务编号
     * @param radomNum
     * @param phoneTime
     * @param mathkeyNum
     * @return
     */
    public int[] HandshakeWithSource(String radomNum,String phoneTime,String mathkeyNum,String taskMun){
        int[] radomnum= Convert.hexStringToInts(radomNum);
        int[] mathkeynum= Convert.hexStringToInts(mathkeyNum);
        int[] phonenum= Convert.hexStringToInts(phoneTime);
        int[] tasknum=Convert.hexStringToInts(taskMun);
        // Joined in argument order: random number, phone time, key number, then task number.
        return publicOperate.linkIntArray(radomnum,phonenum,mathkeynum,tasknum);
    }

    /**
     * 查询锁闭状态
     * @return
     */
    public int[] QueryLockStatus(){
        // This command carries no parameters, so its payload is empty.
        return new int[]{};
    }
    /**
     * 登记锁具信息
     * @return
     */
    public int[] registrationLockInformation(){
        return new int[]{};
    }
    /**
     * 读时间
     * @return
     */
    public int[] readingTime(){
        return new int[]{};
    }
    /**
     * 读日志
     * @param logType 类型
     * @param logNum 编号
     * @return
     */
    public int[] readingLog(String logType,String logNum){
        int[] logtype= Convert.hexStringToInts(logType);
        int[] lognum= Convert.hexStringToInts(logNum);
        // Log type comes first, then log number.
        return publicOperate.linkIntArray(logtype,lognum);
    }
    /**
     * 根据编号和有效期下发钥匙
     * @param mathNUm
     * @param offTime
     * @param nowTime
     * @return
     */
    public int[] downOffTimeKey(String mathNUm,String offTime,String nowTime){
        int[] mathnum= Convert.hexStringToInts(mathNUm);
        int[] offtime= Convert.hexStringToInts(offTime);
        int[] nowtime= Convert.hexStringToInts(nowTime);
        // Fields are joined in argument order: number, expiry time, current time.
        return publicOperate.linkIntArray(mathnum,offtime,nowtime);
    }

    /**
     * 校正时间
     * @param time
     * @return
     */
    public int[] correctionTime(String time){
        return Convert.hexStringToInts(time);
    }
    /**
     * 开关门
     * @param result
     * @return
     */
    public int[] openOrCloseDoor(String result){
        return Convert.hexStringToInts(result);
    }

    /**
     * 更新根秘钥编号
     *  @param deviceType
     * @param updateNum
     * @return
     */
    public int[] updateRootKeyNum(String deviceType,String updateNum){
        return Convert.hexStringToInts(updateNum);
    }

    /**
     * 重置登记信息
     * @return
     */
    public int[] resetRegisterInfo(){
        return new int[]{};
    }

    /**
     * 更新设备编号
     * @return
     */
    public int[] updateDeviceNum(String newdeviceNum){
        return Convert.hexStringToInts(newdeviceNum);
    }
    /**
     * 明文密钥有效期开门
     * @param mathkey
     * @param outTime
     * @param endTime
     * @return
     */
    public int[] openDoorByKey(String mathkey,String outTime,String endTime){
        int[] mathnum= Convert.hexStringToInts(mathkey);
        int[] offtime= Convert.hexStringToInts(outTime);
        int[] nowtime= Convert.hexStringToInts(endTime);
        // Joined in argument order: key, outTime, then endTime.
        return publicOperate.linkIntArray(mathnum,offtime,nowtime);
    }
    /**
     * 日志回传发送结果
     * @return
     */
    public int[] logcallBackSendResult(String result){
        return Convert.hexStringToInts(result);
    }
    /**
     * 查询蓝牙的固件信息
     * @return
     */
    public int[] fetchBleFirmWareInfo(){
        // Returns the same fixed sequence on every call; no arguments go into it.
        return Convert.hexStringToInts("7e323046464430313230303030464437420d");
    }

}
