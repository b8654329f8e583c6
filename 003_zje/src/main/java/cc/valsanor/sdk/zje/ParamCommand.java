package cc.valsanor.sdk.zje;

import cc.valsanor.sdk.zje.utils.Convert;
import cc.valsanor.sdk.zje.utils.publicOperate;

public class ParamCommand {
    private static ParamCommand paramCommand=null;
    /**
     * Creates one shared instance on the first call and returns it afterwards.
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
        int[] temp;
        int[] radomnum= Convert.hexStringToInts(radomNum);
        temp=radomnum;
        return temp;
    }

    /**
     * 存储手机生成的随机数、手机时间、明文密钥编号、任务编号
     * @param radomNum
     * @param phoneTime
     * @param mathkeyNum
     * @return
     */
    public int[] HandshakeWithSource(String radomNum,String phoneTime,String mathkeyNum,String taskMun){
        int[] temp;
        int[] radomnum= Convert.hexStringToInts(radomNum);
        int[] mathkeynum= Convert.hexStringToInts(mathkeyNum);
        int[] phonenum= Convert.hexStringToInts(phoneTime);
        int[] tasknum=Convert.hexStringToInts(taskMun);
        temp= publicOperate.linkIntArray(radomnum,phonenum,mathkeynum,tasknum);
        return temp;
    }

    /**
     * 查询锁闭状态
     * @return
     */
    public int[] QueryLockStatus(){
        int[] temp={};
        return temp;
    }
    /**
     * 登记锁具信息
     * @return
     */
    public int[] registrationLockInformation(){
        int[] temp={};
        return temp;
    }
    /**
     * 读时间
     * @return
     */
    public int[] readingTime(){
        int[] temp={};
        return temp;
    }
    /**
     * 读日志
     * @param logType 类型
     * @param logNum 编号
     * @return
     */
    public int[] readingLog(String logType,String logNum){
        int[] temp;
        int[] logtype= Convert.hexStringToInts(logType);
        int[] lognum= Convert.hexStringToInts(logNum);
        temp=publicOperate.linkIntArray(logtype,lognum);
        return temp;
    }
    /**
     * 根据编号和有效期下发钥匙
     * @param mathNUm
     * @param offTime
     * @param nowTime
     * @return
     */
    public int[] downOffTimeKey(String mathNUm,String offTime,String nowTime){
        int[] temp;
        int[] mathnum= Convert.hexStringToInts(mathNUm);
        int[] offtime= Convert.hexStringToInts(offTime);
        int[] nowtime= Convert.hexStringToInts(nowTime);
        temp=publicOperate.linkIntArray(mathnum,offtime,nowtime);
        return temp;
    }

    /**
     * 校正时间
     * @param time
     * @return
     */
    public int[] correctionTime(String time){
        int[] temp;
        temp= Convert.hexStringToInts(time);
        return temp;
    }
    /**
     * 开关门
     * @param result
     * @return
     */
    public int[] openOrCloseDoor(String result){
        int[] temp;
        temp=Convert.hexStringToInts(result);
        return temp;
    }

    /**
     * 更新根秘钥编号
     *  @param deviceType
     * @param updateNum
     * @return
     */
    public int[] updateRootKeyNum(String deviceType,String updateNum){
        int[] newroot=Convert.hexStringToInts(updateNum);
        return newroot;
    }

    /**
     * 重置登记信息
     * @return
     */
    public int[] resetRegisterInfo(){
        int[] temp={};
        return temp;
    }

    /**
     * 更新设备编号
     * @return
     */
    public int[] updateDeviceNum(String newdeviceNum){
        int[] newdevicenum= Convert.hexStringToInts(newdeviceNum);
        return newdevicenum;
    }
    /**
     * 明文密钥有效期开门
     * @param mathkey
     * @param outTime
     * @param endTime
     * @return
     */
    public int[] openDoorByKey(String mathkey,String outTime,String endTime){
        int[] temp;
        int[] mathnum= Convert.hexStringToInts(mathkey);
        int[] offtime= Convert.hexStringToInts(outTime);
        int[] nowtime= Convert.hexStringToInts(endTime);
        temp=publicOperate.linkIntArray(mathnum,offtime,nowtime);
        return temp;
    }
    /**
     * 日志回传发送结果
     * @return
     */
    public int[] logcallBackSendResult(String result){
        int[] resultnum= Convert.hexStringToInts(result);
        return resultnum;
    }
    /**
     * 查询蓝牙的固件信息
     * @return
     */
    public int[] fetchBleFirmWareInfo(){
        int[] resultnum= Convert.hexStringToInts("7e323046464430313230303030464437420d");
        return resultnum;
    }

}
