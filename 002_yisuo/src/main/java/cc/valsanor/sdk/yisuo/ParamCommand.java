/*
 * Builds the int arrays sent as command frames, one method per command. Most frames start with
 * 0x01 or 0x02 and a command code. Any payload is appended after them with
 * publicOperate.linkIntArray, converted from hex strings or numbers by Convert. The class keeps no
 * state besides its lazily created shared instance, so the methods can be called in any order.
 */
package cc.valsanor.sdk.yisuo;

import cc.valsanor.sdk.yisuo.utils.Convert;
import cc.valsanor.sdk.yisuo.utils.publicOperate;

public class ParamCommand {

    private  static ParamCommand paramCommand;
    public static ParamCommand getInstance(){
        // The instance is created on first use and the same one is returned afterwards.
        if (paramCommand==null){
            paramCommand=new ParamCommand();
        }
        return paramCommand;
    }
    public int[] activateConnect(){
        // A fixed hex payload follows the 0x02, 0x10 header.
        int[] bytes = Convert.hexStringToInts("5623890111f243af");
        return publicOperate.linkIntArray(new int[]{0x02,0x10},bytes);
    }
    /**
     * 绑定
     * @return
     */
    public int[] bind(){
        return new int[]{0x01};
    }

    /**
     * 锁具复位
     * @return
     */
    public int[] reset(int resetNum){
        // One row, holding 0x02, 0x05 and resetNum, goes through the two-dimensional form of
        // linkIntArray.
        return publicOperate.linkIntArray(new int[][]{{0x02,0x05,resetNum}});
    }

    /**
     * 锁具读取锁具信息
     * @param type
     * @return
     */
    public int[] resetLockInfoCmd(int type){
        return new int[]{0x81,type};
    }
    /**
     * 钥匙下发锁具编码
     * @return
     */
    public int[] issuedLockCode(String customerCode,String lockCode){
        // Customer code and lock code are joined into one hex string before conversion, so the
        // customer code's bytes come first in the frame.
        int [] lockCodes=Convert.hexStringToInts(customerCode+lockCode);
        return publicOperate.linkIntArray(new int[]{0x02,0x0d},lockCodes);
    }
    /**
     * 钥匙读取锁具编码
     * @return
     */
    public int[] getLockIDCmd(){
        return new int[]{0x01,0x12};
    }

    /**
     * 钥匙读取钥匙信息
     * @return
     */
    public int[] getKeyIDCmd(){
        return new int[]{0x01,0x00};
    }
    /**
     * 钥匙读取电量信息
     * @return
     */
    public int[] getKeyBatteryCmd(){
        return new int[]{0x01,0x0a};
    }
    /**
     * 钥匙读取固件版本
     * @return
     */
    public int[] getKeyFirVersionCmd(){
        return new int[]{0x01,0x0e};
    }
    /**
     * 钥匙读取钥匙时钟
     * @return
     */
    public int[] getKeyClock(){
        return new int[]{0x01,0x09};
    }
    /**
     * 下发钥匙时钟
     * @return
     */
    public int[] issuedKeyClock(String time){
        int [] bytes=Convert.hexStringToInts(time);
        return publicOperate.linkIntArray(new int[]{0x02,0x09},bytes);
    }
    /**
     * 下发钥匙使用用户信息
     * @param userID，编码
     * @param name
     * @return
     */
    public  int[] issuedKeyOperatorInfo(String userID,String name){
        // The payload is laid out as the user ID passed through completBytesStart with 2, then the
        // GB2312-encoded name, then four zeros. The header adds two zeros after 0x02, 0x08.
        int [] names=publicOperate.getGb2312Ints(name, 2);
        int [] userIDs=Convert.hexStringToInts(userID);
        userIDs=publicOperate.completBytesStart(userIDs,2);
        int [] TaskAddresss=new int[]{0,0,0,0};
        int [] bytes=publicOperate.linkIntArray(userIDs,names,TaskAddresss);
        return publicOperate.linkIntArray(new int[]{0x02,0x08,0,0},bytes);
    }

    /**
     * 下发锁具编码
     * @param position
     * @param num
     * @param lockCode
     * @return
     */
    public int[] issuedTaskLocks(int position,int num,String lockCode){
        // Position and count are each converted with Convert.intToInts at width 2, and the lock
        // code's bytes follow them.
        int [] Positions= Convert.intToInts(position,2);
        int [] Nums=Convert.intToInts(num,2);
        int [] lockCodes=Convert.hexStringToInts(lockCode);
        return publicOperate.linkIntArray(new int[]{0x02,0x07},Positions,Nums,lockCodes);
    }
    public int [] issuedTaskRule(String timeSpan,String timeDuring1,String timeDuring2,String timeDuring3){
        // Integer.parseInt reads timeSpan as decimal and throws NumberFormatException on null or
        // non-numeric text.
        int [] timespan=Convert.intToInts(Integer.parseInt(timeSpan),2);
        // An absent second or third time window becomes 20 zero hex digits, so the frame keeps the
        // same size whichever windows are given.
        if (timeDuring2==null){
            timeDuring2="00000000000000000000";
        }
        if (timeDuring3==null){
            timeDuring3="00000000000000000000";
        }
        String cmdbegin="0000";

        // The rule body is 01, the three windows, then a fixed trailer. The full frame is 0x02,
        // 0x06, 0x00, two zeros, the two timespan values, then this body.
        String str="01"+timeDuring1+timeDuring2+timeDuring3+"00FFFF0000FF";
        int []  ruleCmd=publicOperate.linkIntArray(Convert.hexStringToInts(cmdbegin),timespan,Convert.hexStringToInts(str));
        return publicOperate.linkIntArray(new int[]{0x02,0x06,0x00},ruleCmd);
    }
    public int[] issuedKeyAreaLv(int Leve){
        int temp[]={0x02,0x0f,0x00};
        // The area level replaces the third element, so issuedKeyAreaLv(3) returns 0x02, 0x0f, 3.
        temp[2]=Leve;
        return temp;
    }
    public int[] issuedKeyCustomCode(String customCode){
        int [] bytes=Convert.hexStringToInts(customCode);
        return publicOperate.linkIntArray(new int[]{0x02,0x03},bytes);
    }
    /**
     * 读取门状态
     * @return
     */
    public int[] getDoorStata(){
        return new int[]{0x01,0x60};
    }
    /**
     * 读取日志编号
     * @return
     */
    public int[] getLogNumberCmd(){
        return new int[]{0x01,0x0b,0x00};
    }

    /**
     * 获取日志
     * @param logType
     * @param logStart 日志开始序号
     * @param logNum 获取条数
     * @return
     */
    public int[] getLogCmd(int logType,int logIsRead,int logStart,int logNum){
        // logType and logIsRead go out as given, and start and count follow as two values each.
        int [] temp={0x01,0x0c,logType,logIsRead};
        int [] numStart=new int[2];
        // This is a big-endian 16-bit split: logStart 300 gives 0x01, 0x2C. The mask keeps only
        // the low 8 bits of the high part, so 65536 wraps to 0x00 0x00.
        numStart[0]=(logStart /256) & 0x0ff;
        numStart[1]=(logStart %256) & 0x0ff;
        int [] numNum=new int[2];
        // The count uses the same split as the start, so logNum 10 gives 0x00, 0x0A.
        numNum[0]=(logNum /256) & 0x0ff;
        numNum[1]=(logNum %256) & 0x0ff;
        return publicOperate.linkIntArray(temp,numStart,numNum);
    }

    /**
     * 清除非记录日志
     * @param logStart
     * @param logNum
     * @return
     */
    public int[] unReadLogClear(int logStart,int logNum){
        // The header is fixed at 0x02, 0x0c, 0x01, 0x01, and start and count use the same
        // big-endian split as getLogCmd. For example, logStart 5 and logNum 20 append 0x00, 0x05,
        // 0x00, 0x14.
        int [] temp={0x02,0x0c,0x01,0x01};
        int [] numStart=new int[2];
        numStart[0]=(logStart /256) & 0x0ff;
        numStart[1]=(logStart %256) & 0x0ff;
        int [] numNum=new int[2];
        numNum[0]=(logNum /256) & 0x0ff;
        numNum[1]=(logNum %256) & 0x0ff;
        return publicOperate.linkIntArray(temp,numStart,numNum);
    }
}
