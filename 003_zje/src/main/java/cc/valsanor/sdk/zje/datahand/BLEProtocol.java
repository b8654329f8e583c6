package cc.valsanor.sdk.zje.datahand;

import cc.valsanor.sdk.zje.utils.CRC16;
import cc.valsanor.sdk.zje.utils.Convert;
import cc.valsanor.sdk.zje.utils.publicOperate;

import java.util.Arrays;

/**
 * 蓝牙层协议
 */
public class BLEProtocol {
    /**
     * Holds partial packets across calls, each without its leading packet number. It is static, so
     * all callers share it, and only an end packet clears it.
     */
    static byte[] reverdata = null;
    /**
     * 蓝牙串口状态标识，继续接收
     */
    public static final int BLE_RETURN_CONTINUED = 0;
    /**
     * 校验成功
     */
    public static final int BLE_RETURN_SUCCESS = 1;
    /**
     * 校验失败
     */
    public static final int BLE_RETURN_FAIL = -1;

    /**
     * @param recriveData 每次接收到的数据
     * @param total       是否分包的指令
     * @return
     */
    public static BleResult ParseBLEByteData(byte[] recriveData, boolean total) {
        BleResult mBleReturn = new BleResult();
        int mCommond = Convert.bytesToInt(Arrays.copyOfRange(recriveData, 1, 2));
        mBleReturn.setCommand(mCommond);
        int mLength;
        mLength = Convert.bytesToInt(Arrays.copyOfRange(recriveData, 2, 4));

        if (total) {
            // In split mode a first byte other than 0xFE (a packet number) means more packets
            // follow. They are kept without that byte and status 0 is returned; the end packet,
            // which starts with 0xFE, completes the frame: 0xFE, the kept packets, its own rest.
            if (Integer.valueOf(Convert.bytesToHexString(recriveData).substring(0, 2), 16) != 0xFE) {//判断接收的数据是否是结束包
                mBleReturn.setReturnStatus(0);//返回继续接收
                if (reverdata == null) {//保存第一次接收到的数据包
                    reverdata = Arrays.copyOfRange(recriveData, 1, recriveData.length);
                } else {//叠加返回的数据包
                    reverdata = publicOperate.linkByteArray(reverdata, Arrays.copyOfRange(recriveData, 1, recriveData.length));
                }
                return mBleReturn;
            } else {//结束包，开始进行数据解析并且重置
                if (reverdata != null) {//拼接之前的分包
                    recriveData = publicOperate.linkByteArray(new byte[]{(byte) 0xFE}, reverdata, Arrays.copyOfRange(recriveData, 1, recriveData.length));
                    mBleReturn.setCommand(Convert.bytesToInt(Arrays.copyOfRange(recriveData, 1, 2)));
                    mLength = Convert.bytesToInt(Arrays.copyOfRange(recriveData, 2, 4));
                }
                reverdata = null;
                mBleReturn.setReturnStatus(1);
                // The packet must hold 4 header bytes, the content and 2 check bytes. A length of
                // 10 needs at least 16 bytes, otherwise status 0 asks for more data.
                if (mLength > recriveData.length - 6) {//判断数据完整性
                    mBleReturn.setReturnStatus(0);
                    return mBleReturn;
                }
                int receiveCheck = Convert.bytesToInt(Arrays.copyOfRange(recriveData, mLength + 4, mLength + 6));//取校验码
                // The CRC covers the command, length and content bytes, but not byte 0.
                long mCheck = CRC16.GetModBusCRC(Convert.bytesToHexString(Arrays.copyOfRange(recriveData, 1, mLength + 4)));//计算接收数据的校验码
                if (receiveCheck != mCheck) {//判断数据校验
                    mBleReturn.setReturnStatus(-1);
                    return mBleReturn;
                } else {
                    mBleReturn.setReturnStatus(1);//数据校验完成并返回
                    mBleReturn.setContent(Convert.bytesToHexString(Arrays.copyOfRange(recriveData, 4, mLength + 4)));
                }
            }
        } else {
            if (mLength > recriveData.length - 6) {//判断数据完整性
                mBleReturn.setReturnStatus(0);
                return mBleReturn;
            }
            int receiveCheck = Convert.bytesToInt(Arrays.copyOfRange(recriveData, mLength + 4, mLength + 6));//取校验码
            long mCheck = CRC16.GetModBusCRC(Convert.bytesToHexString(Arrays.copyOfRange(recriveData, 1, mLength + 4)));//计算接收数据的校验码
            if (receiveCheck == mCheck) {//判断数据校验
                mBleReturn.setReturnStatus(1);
            } else {
                mBleReturn.setReturnStatus(-1);
            }
            // Content is filled in even when the check failed and the status is -1.
            mBleReturn.setContent(Convert.bytesToHexString(Arrays.copyOfRange(recriveData, 4, mLength + 4)));
        }
        return mBleReturn;
    }

    /**
     * 解刖通信层数据
     *
     * @param data
     * @return
     */
    public static PublicDataBean analysePackage(String data) {
        // The checksum is the two's complement of the character sum over everything except the
        // last 4 characters, as 4 hex digits. A sum of 0x1234 gives "edcc", a sum of 0xF234
        // "0dcc", compared case-insensitively.
        int mCheckSum = ~(stringToASCIISum(data.substring(0, data.length() - 4)) % 0x10000) + 1;
        String mCheckSumString = String.format("%04x", mCheckSum & 0xFFFF);//校验码计算
        String checkSum = data.substring(data.length() - 4, data.length());//截取校验和
        if (!checkSum.toUpperCase().equals(mCheckSumString.toUpperCase())) {
            //校验和不匹配
            PublicDataBean mPublicDataBean = new PublicDataBean();
            mPublicDataBean.setRevStatus(2);
            return mPublicDataBean;
        }
        String version = data.substring(0, 2);
        String address = data.substring(2, 4);
        String commandID1 = data.substring(4, 6);
        String commandID2 = data.substring(6, 8);
        String length = data.substring(8, 12);
        String info = data.substring(12, data.length() - 4);//数据内容，主协议层
        String RTN = "00";//返回码，初始化00
        PublicDataBean mPublicDataBean = new PublicDataBean(version, address, commandID1, commandID2, length, info, checkSum, RTN);

        // The first length digit checks the other three: it is minus their digit sum, modulo 16.
        // For a length of 0x012 the digits sum to 3, giving the field "D012".
        int mLCheckSum = ~(stringSum(length.substring(1, 4))%0x10)+1;//字符长度校验码计算
        String mLCheckSumString = Integer.toHexString(mLCheckSum&0x0F);
        if (!length.substring(0, 1).toUpperCase().equals(mLCheckSumString.toUpperCase())){
            mPublicDataBean= new PublicDataBean();
            mPublicDataBean.setRevStatus(0);
            mPublicDataBean.setRTN("03");
            mPublicDataBean.setInfo("");
        }else {
            // The three remaining length digits must equal the number of info characters, at most
            // 0xFFF.
            if (Integer.parseInt(length.substring(1, 4), 16)!=info.length()){
                mPublicDataBean= new PublicDataBean();
                mPublicDataBean.setRevStatus(0);
                mPublicDataBean.setRTN("03");
                mPublicDataBean.setInfo("");
            }else {
                mPublicDataBean.setRevStatus(1);
            }
        }
        return mPublicDataBean;
    }


    /**
     * 字符ascii码校验
     *
     * @param str
     * @return
     */
    public static int stringToASCIISum(String str) {
        int sum = 0;
        // Uses the platform default charset. Bytes are signed, so non-ASCII characters add
        // negative values.
        byte mByeArr[] = str.getBytes();
        for (byte mByte : mByeArr) {
            sum += mByte;
        }
        return sum;
    }

    /**
     * Every character must be a hex digit, otherwise parseInt throws NumberFormatException.
     */
    public  static  int stringSum(String str){
        int sum=0;
        for (int i = 0; i < str.length(); i++) {
           sum=sum+Integer.parseInt(str.substring(i,i+1),16);
        }
        return sum;
    }
}
