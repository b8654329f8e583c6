/*
 * Turns raw reply frames from a Bluetooth key into BleReturn objects in two passes over the same
 * object. ParseSmartKey splits a whole frame into function code, length field, status, content and
 * checksum, and marks it with resStatus -1 or -2 when BleReturn's length or checksum test fails.
 * ParseReturnDetail then reads those fields. For function code 0x01 it peels the first content
 * byte off as the project byte. From the project, and mostly from the two-byte length field, it
 * picks a label for what and a decoded value for contentOb. Callers tell replies apart by
 * comparing what with the string constants declared here.
 */
package cc.valsanor.sdk.yisuo.datahand;

import android.util.Log;

import cc.valsanor.blesdk.bean.LogEntity;
import cc.valsanor.blesdk.bean.LogType;
import cc.valsanor.sdk.yisuo.utils.Convert;

import java.util.Arrays;

//蓝牙控制钥匙类
public class KeyBlueToothProtocol {
    /**
     * Labels stored into BleReturn.what. Several are shared by more than one reply:
     * RTN_01_GET_POWER comes from projects 0x03 and 0x0A, and RTN_01_ISSUED_KEYCODE from projects
     * 0x02 and 0x04. A caller therefore can't tell those sources apart from what alone.
     */
    public static final String DOWNKEYPASSWORD = "下发钥匙密码";
    public static final String READLOCKSTATES = "读取锁具状态";

    public static final String RTN_01_CONNECT = "链接钥匙";
    public static final String RTN_01_GET_KEY_ID = "读取ID";
    public static final String RTN_01_GET_POWER = "读取电量";
    public static final String RTN_01_ISSUED_RESPONSIBLE_PERSON = "下发责任人";
    public static final String RTN_01_GET_RESPONSIBLE_PERSON = "读取责任人";
    public static final String RTN_01_GET_OPERATOR = "读取操作人";
    public static final String RTN_01_ISSUED_SETOPERTOR ="下发操作人";


    public static final String RTN_01_GET_KEY_CODE = "读取设备编码";
    public static final String RTN_01_GET_KEY_VERSION = "读取钥匙版本";
    public static final String RTN_01_ISSUED_CUSTOMER_CODE = "下发客户码";
    public static final String RTN_01_ISSUED_STATUS_CODE = "下发状态码";
    public static final String RTN_01_GET_CUSTOMER_CODE = "读取客户码";
    public static final String RTN_01_STATUS = "读取设备状态";
    public static final String RTN_01_ISSUED_KEYCODE = "下发钥匙编码";
    public static final String RTN_01_RESETTING = "重置";
    public static final String RTN_01_GET_CLOCK = "读取时钟";
    public static final String RTN_03_ISSUED_CLOCK = "下发时钟";
    /**
     * The text starts with a space, so a match has to use this constant and not a retyped literal.
     */
    public static final String RTN_01_GET_LOG_NUM = " 读取日志数量";
    public static final String RTN_01_GET_LOG = "读取日志";
    public static final String RTN_04_LOCKID = "被编码的锁ID信息";
    /**
     * The text ends with a space, so a match has to use this constant and not a retyped literal.
     */
    public static final String RTN_05_ISSUED_COMPARE_IMEI = "下发手机imei ";
    public static final String RTN_06_ISSUED_USERINFO = "下发用户信息";
    public static final String RTN_01_ISSUED_TASK_LOCK = "下发任务锁组";
    public static final String RTN_01_GET_TASK_LOCK = "获取任务锁组";
    public static final String RTN_01_ISSUED_LOCK_CODE = "下发锁编码";
    public static final String RTN_01_ISSUED_AREALV = "下发区域级数";
    public static final String RTN_01_GET_AREALV = "读取区域级数";
    public static final String RTN_01_GET_TASKRULE = "获取规则";
    public static final String RTN_01_ISSUED_TASKRULE = "下发规则";
    public static final String RTN_01_ISSUED_BIND = "下发绑定";

    /**
     * Set by ParseReturnDetail for any function code other than 0x01, 0x20 and 0x22.
     */
    public static final String RTN_COMMAND_ERROR = "指令识别错误";


    //解析返回
    public static BleReturn ParseSmartKey(byte[] ARtnData) {
        // Frame layout: byte 2 is the function code, bytes 3-4 the length field, byte 5 the
        // status, bytes 6 up to n-3 the content, and the last two bytes the checksum. For example,
        // a 12-byte frame gives content at indexes 6-9 and checksum at 10-11. A whole frame under
        // 8 bytes is dropped with -2.
        BleReturn result = new BleReturn();

        // The caller's array is stored by reference, not copied, so later writes to it show
        // through returnBytes. Bytes 2 to 4 are read before any check, so the array must hold at
        // least five bytes or the indexing throws.
        result.returnBytes = ARtnData;

        // 功能码
        result.functionCode = result.returnBytes[2];
        // 后面数据的总字节数(2 字节)
        result.length = Arrays.copyOfRange(result.returnBytes, 3, 5);

        // isLength is tested before the size test below. A frame that is both too short and has a
        // bad length field therefore comes back with -1, not -2.
        if (!result.isLength()) {
            // 长度校验错误
            result.resStatus = -1;
            return result;
        }
        // A length below 3 leaves no room for status and checksum: the frame is dropped as a bad
        // one, so the next frame starts on an empty buffer.
        if (result.returnBytes.length < 8) {
            result.resStatus = -2;
            return result;
        }
        //结果状态
        result.status = result.returnBytes[5];
        // 指令内容
        result.content = Arrays.copyOfRange(result.returnBytes, 6, result.returnBytes.length - 2);

        // Status and content are already filled before the checksum test. A frame rejected here
        // still carries them, and only resStatus marks it as bad.
        result.checksum = Arrays.copyOfRange(result.returnBytes, result.returnBytes.length - 2, result.returnBytes.length);

        // 校验CheckSum
        if (!result.isCheckSum()) {
            //校验错误
            result.resStatus = -2;
            return result;
        }

        // This method never writes a success value into resStatus. On success, the field keeps
        // whatever BleReturn holds by default.
        return result;
    }



    /**
     * Fills what and contentOb in place and never reads resStatus; the branch taken depends only
     * on functionCode, the length field, status and content. When no inner test matches, what and
     * contentOb keep whatever they held before the call.
     */
    public static void ParseReturnDetail(BleReturn result) {
        Log.d("abc", "functionCode：" + result.functionCode);
        switch (result.functionCode) {
            case 0x01:
                byte[] functionCodes = result.content;
                // Content shrinks by one byte here, so every project branch below indexes content
                // from the byte after the project byte. For example, content 00 41 42 gives
                // project 0 and content 41 42. Empty content makes the [0] read throw.
                result.project = functionCodes[0];
                result.content = Arrays.copyOfRange(functionCodes, 1, functionCodes.length);
                Log.d("abc", "project：" + result.project);

                // Within one project, the length field tells a read reply from a write
                // acknowledgement. In most projects, length 4 marks the acknowledgement.
                switch (result.project) {
                    case 0x00:
                        //AA 00 01 00 0E 00 02 01 04 00 00 00 02 00 00 00 00 00 00 00 01 35 0A
                        //AA 00 01 00 0E 00 04 01 01 00 00 00 01 00 00 00 00 00 01 10 0A
//							AA 00 01 00 08 00 7F 00 00 00 01 80 00 00 BA 0A 18 11
//							AA 00 01 00 04 00 7F 00 00 84 87 08 0A
                      if (Convert.bytesToInt(result.length) == 14) {
                            // The whole remaining content, after the project byte, becomes the key
                            // ID text.
                            result.what = RTN_01_GET_KEY_ID;
                            // 钥匙ID
                            result.contentOb = Convert.bytesToString(result.content);
                        } else if (Convert.bytesToInt(result.length) == 4) {
                            result.what = RTN_01_ISSUED_RESPONSIBLE_PERSON;
                            // null
                            result.contentOb = null;
                        }
                        break;

                    case 0x01:
                        // Lengths 4 and 5 both give RTN_01_ISSUED_STATUS_CODE, so only contentOb
                        // tells them apart: null for 4, and the content text for 5.
                        if (Convert.bytesToInt(result.length) == 4) {
                            result.what = RTN_01_ISSUED_STATUS_CODE;
                            // null
                            result.contentOb = null;
                        } else if (Convert.bytesToInt(result.length) == 5) {
                            result.what = RTN_01_ISSUED_STATUS_CODE;
                            result.contentOb = Convert.bytesToString(result.content);
                        }
                        //AA 00 01 00 05 00 04 00 10 00 01 E6 0A
                        break;

                    case 0x02:
                        //AA 00 01 00 04 00 0B 00 5B C3 E9 08 0A
                        //读取钥匙编码   AA 00 01 00 08 00 0B 00 00 00 00 00 28 A2 0A
                        //AA 00 01 00 10 00 0B 00 00 00 00 01 00 00 00 00 00 00 00 00 00 88 00 12 0A
//		AA C8 F0 00 10 00 04 00 00 00 00 00 00 00 00 00 00 03 EB 27
//    AA C8 F0 00 04 00 04 80 D8 AA 0F
                      if (Convert.bytesToInt(result.length) == 4) {
                            result.what = RTN_01_ISSUED_KEYCODE;
                            // An empty string rather than null, unlike the project 0x00
                            // acknowledgement. Project 0x04 gives this same label but with the
                            // content text.
                            result.contentOb = "";
                        } else if (Convert.bytesToInt(result.length) == 16) {
                        }
                        break;

                    case 0x03:
                        if (Convert.bytesToInt(result.length) == 5) {
                            // The cast keeps the byte's sign, so a content byte of 0x80 gives
                            // -128, not 128.
                            result.what = RTN_01_GET_POWER;
                            // 电量
                            result.contentOb = (int) result.content[0];
                        } else if (Convert.bytesToInt(result.length) == 10) {
                            result.what = RTN_01_GET_CUSTOMER_CODE;
                            result.contentOb = Convert.bytesToString(result.content);
                        } else if (Convert.bytesToInt(result.length) == 4) {
                            result.what = RTN_01_ISSUED_CUSTOMER_CODE;
                            result.contentOb = "";
                        }
                        break;

                    case 0x04:
                        if (Convert.bytesToInt(result.length) == 6) {
                            //读取设备编码
                            result.what = RTN_01_GET_KEY_CODE;
                            result.contentOb = Convert.bytesToString(result.content);
                        }
                        if (Convert.bytesToInt(result.length) == 4) {
                            result.what = RTN_01_ISSUED_KEYCODE;
                            result.contentOb = Convert.bytesToString(result.content);
                        }
                        break;

                    case 0x05:
                        if (Convert.bytesToInt(result.length) == 5) {
                            result.what = RTN_01_RESETTING;
                            // null
                            result.contentOb = null;
                        } else if (Convert.bytesToInt(result.length) == 4) {
                            // Unlike most projects, length 4 here is a read. The first content
                            // byte is returned as a signed int status code, and length 5 is the
                            // reset acknowledgement.
                            result.what = RTN_01_STATUS;
                            // 状态码
                            result.contentOb = (int) result.content[0];
                        }
                        break;

                    case 0x06:
                        //AA C8 F3 00 10 00 07 00 00 00 00 01 11 22 0E 10 00 80 00 00 00 CD 00 1D 0A
                        //AA 00 01 00 32 00 07 00 00 00 00 00 00 00 00 00 00 00 00 00 01 00 10 03 00 00 00 00 00 00 00 00 00 00 00 00 00 79 B0 3B 2A 30 89 00 00 00 00 00 00 00 00 00 00 EB 00 D6 0A
                        if (Convert.bytesToInt(result.length) == 50) {

                            result.what = RTN_01_GET_TASKRULE;
                            result.contentOb = Convert.bytesToString(result.content);
                            break;
                        } else if (Convert.bytesToInt(result.length) == 4) {

                            //AA C8 F3 00 10 00 04 00 00 00 00 00 00 00 00 00 00 01 01 1E CD 0A
                            result.what = RTN_01_ISSUED_TASKRULE;
                            result.contentOb = Convert.bytesToString(result.content);
                        }
                        break;

                    case 0x07:
                    	if(Convert.bytesToInt(result.length) == 4) {
                    		result.what = RTN_01_ISSUED_TASK_LOCK;			//下发任务锁组
	                      	result.contentOb = Convert.bytesToString(result.content);
	                    }else if (Convert.bytesToInt(result.length) == 16){
                    		result.what = RTN_01_GET_TASK_LOCK;				//获取任务锁组
	                      	result.contentOb = Convert.bytesToString(result.content);
	                    }else{
	                    	result.what = RTN_01_GET_TASK_LOCK;				//获取任务锁组
	                      	// Any length other than 4 and 16 is treated as a task lock reply. It
	                      	// drops four leading content bytes and the last one, so 10 content
	                      	// bytes keep indexes 4 to 8. Fewer than four content bytes make
	                      	// copyOfRange throw.
	                      	result.contentOb = Convert.bytesToString(Arrays.copyOfRange(result.content,4,result.content.length -1));
	                    }
                        break;

                    case 0x08:
                        if (Convert.bytesToInt(result.length) == 4) {
                        	result.what = RTN_01_ISSUED_SETOPERTOR;			//下发操作人
	                      	result.contentOb = null;
						}
                        if (Convert.bytesToInt(result.length) == 18) {
                        }
                        break;

                    case 0x09:
                        if (Convert.bytesToInt(result.length) == 11) {
                        	result.what = RTN_01_GET_CLOCK;				//读取时钟
	                      	result.contentOb = Convert.bytesToString(result.content);
	                    }
                      else if (Convert.bytesToInt(result.length) == 4) {
                            result.what = RTN_03_ISSUED_CLOCK;			//下发时钟
	                      	result.contentOb = Convert.bytesToString(result.content);
	                    }
                        break;

                    case 0x0A:
                        if (Convert.bytesToInt(result.length) == 5) {
                            result.what = RTN_01_GET_POWER;
                            // returnBytes[7] is the byte right after the project byte, the same
                            // byte as content[0]. Adding it to an empty string gives its signed
                            // decimal text, so 0xC8 becomes "-56".
                            result.contentOb = result.returnBytes[7] + "";
                        }
                        break;

                    case 0x0B:
                        if (Convert.bytesToInt(result.length) == 20) {
                            // Only content bytes 6 and 7 carry the count; the rest of a length-20
                            // reply is not read.
                            result.what = RTN_01_GET_LOG_NUM;
                            // 日志数量，16进制文本，由YISUODataHander按16进制解析
                            result.contentOb = Convert.bytesToString(Arrays.copyOfRange(result.content, 6, 8));
                        }
                        break;

                    case 0x0C:
                        //LOG
                        result.what = RTN_01_GET_LOG;
                        // The label is set before this test, so a log reply with a non-zero status
                        // still reports RTN_01_GET_LOG. In that case contentOb is left as it was.
                        if (result.status == 0) {
                            try {
                                LogEntity keyLogBean = new LogEntity();
                                // Content bytes 9 to 13 hold the time text given to
                                // timeTampToDate. Bytes 14 to 21 hold the lock ID, and bytes 5 and
                                // 6 the user ID, since the range 5 to 2 + 5 ends before index 7.
                                keyLogBean.setActionDate(Convert.timeTampToDate(Convert.bytesToString(Arrays.copyOfRange(result.content, 9, 9 + 5))));
                                //setLockId
                                keyLogBean.setLockId(Convert.bytesToString(Arrays.copyOfRange(result.content, 14, 14 + 8)));
                                //setUserId
                                keyLogBean.setUserId(Convert.bytesToString(Arrays.copyOfRange(result.content, 5, 2 + 5)));
                                keyLogBean.setLogType(LogType.KEY);
                                // Content byte 22 sets the outcome. Text equal to "FF" gives
                                // status 1 and a failed entry; anything else gives status 0 and a
                                // successful one.
                                if (!Convert.bytesToString(Arrays.copyOfRange(result.content, 22, 23)).equals("FF")) {
                                    result.status = 0;
                                    keyLogBean.setSuccess(true);
                                } else {
                                    result.status = 1;
                                    keyLogBean.setSuccess(false);
                                }
                                result.contentOb = keyLogBean;
                            } catch (Exception e) {
                                // Any exception thrown while the entry is built sets status 1 and
                                // leaves contentOb as it was. The label still reads
                                // RTN_01_GET_LOG.
                                result.status = 1;
                            }

                        }
                        //AA C8 F0 00 31 00 0D 04 0B 01 02 0F 18 14 44 22 FF 00 00 17 00 01 00 00 10 01 FF 00 00 00 00 00 00 00 00 03 01 FF 00 00
                        break;

                    case 0x0D:
                        if (Convert.bytesToInt(result.length) == 4) {
                            result.what = RTN_01_ISSUED_LOCK_CODE;			//下发锁编码
	                    	result.contentOb = Convert.bytesToString((result.content));
	                    }
                        if (Convert.bytesToInt(result.length) == 26) {
                            //发送ID返回  AA C8 F0 00 1A 00 0E 00 00 00 00 00 00 00 02 00 01 00 FF FF FF FF FF FF FF FF 00 00 00 00 00 D4 0A

                            result.what = RTN_04_LOCKID;                  //lock ID
                            String lockId = Convert.bytesToString(result.content);
                            // Keeps the first 16 characters of the content text. Text shorter than
                            // 16 characters makes substring throw, and nothing here catches it.
                            result.contentOb = lockId.substring(0, 16);
                        }
                        break;

                    case 0x0E:
                        // 钥匙版本
                        if (Convert.bytesToInt(result.length) == 6) {
                            // All three length branches do the same thing, so every project 0x0E
                            // reply yields the version text, whatever its length.
                            result.what = RTN_01_GET_KEY_VERSION;
                            result.contentOb = Convert.bytesToString(result.content);
                        } else if (Convert.bytesToInt(result.length) == 8) {
                            result.what = RTN_01_GET_KEY_VERSION;
                            result.contentOb = Convert.bytesToString(result.content);
                        } else {
                            result.what = RTN_01_GET_KEY_VERSION;
                            result.contentOb = Convert.bytesToString(result.content);
                        }

                        break;

                    case 0x0F:
                        if (Convert.bytesToInt(result.length) == 4) {
                            result.what = RTN_01_ISSUED_AREALV;		//下发区域级数
                            result.contentOb = Convert.bytesToString(result.content);
                        }
                        else if (Convert.bytesToInt(result.length) == 5) {
                            result.what = RTN_01_GET_AREALV;			//读取区域级数
                            result.contentOb = Convert.bytesToString(result.content);
                        }
                        break;

                    case 0x10:
                        if (Convert.bytesToInt(result.length) == 4) {
                            result.what = RTN_01_CONNECT;  //链接钥匙
                            result.contentOb = null;
                        }
                        break;

                    case 0x60:
                        //读取锁具状态，返回
                    	 result.what = READLOCKSTATES;  //读取锁具状态
                         // On success the whole content text is returned. Any non-zero status is
                         // folded into 1, so a caller sees only 0 or 1.
                         if (result.status == 0){
                            result.contentOb = Convert.bytesToString(result.content);
                            result.status = 0;
                        }else{
                            result.status = 1;
                        }
                        break;

                    case 0x12:
                        // 锁ID信息，取内容中第12到28位
                        result.what = RTN_04_LOCKID;
                        if (result.status == 0) {
                            String lockInfo = Convert.bytesToString(result.content);
                            // Characters 12 to 27 of the content text, 16 in all. The text needs
                            // at least 28 characters, or substring throws. As in project 0x60, a
                            // non-zero status is folded into 1.
                            result.contentOb = lockInfo.substring(12, 28);
                            result.status = 0;
                        } else {
                            result.status = 1;
                        }
                        break;
                    default:
                        break;
                }

                break;

            case 0x20:
                // 下发绑定
                result.what = RTN_01_ISSUED_BIND;
                // Bind replies are not split by project or length: any frame with function code
                // 0x20 gets this label.
                result.contentOb = null;
                break;


            case 0x22:
                // 下发钥匙密码
                result.what = DOWNKEYPASSWORD;
                // The full content is used, since only function code 0x01 strips a project byte.
                result.contentOb = Convert.bytesToString(result.content);
                break;

            default:
                // 不明指令
                result.what = RTN_COMMAND_ERROR;
                result.contentOb = null;
                break;
        }

    }





}
