/*
 * Frames DFU payloads. A header of 0xFF, the command ID and the payload length as two big-endian
 * bytes goes before the data, and a 16-bit sum of header and payload follows it. A start byte and
 * a fixed trailer, both chosen by isOurDevice, wrap the frame. packageData returns it as bytes and
 * packageDataInt as ints.
 */
package cc.valsanor.sdk.zje;

import cc.valsanor.sdk.zje.utils.Convert;
import cc.valsanor.sdk.zje.utils.publicOperate;

/**
 * description：DFU协议数据打包
 */
public class DFUProtocol {
    public static byte[] packageData(byte[] data,boolean isOurDevice,byte commandID) {
        byte[] datas;
        byte DATALow = (byte) (data.length & 0xff);
        // Only the low 16 bits of the length are sent; a 300-byte payload gives high 0x01, low
        // 0x2C.
        byte DATAHigh = (byte) ((data.length >> 8) & 0xff);
        datas = publicOperate.linkByteArray(new byte[]{
              (byte) 0xFF,commandID,DATAHigh,DATALow}, data);
        int sum = Convert.bytesSum(datas, 0, datas.length);
        byte sumL = (byte) (sum & 0xff);
        byte sumH = (byte) ((sum >> 8) & 0xff);
        // The start byte is added after summing, so it is outside the checksum; the frame is 11
        // bytes longer than the payload.
        if (isOurDevice) {
            datas = publicOperate.linkByteArray(new byte[]{
                    (byte) 0xAA}, datas, new byte[]{sumH, sumL,(byte)0xCC, (byte)0x33, (byte)0xC3, (byte)0x3C});
        } else {
            datas = publicOperate.linkByteArray(new byte[]{
                    (byte) 0x55}, datas, new byte[]{sumH, sumL,(byte)0x5A, (byte)0xA5, (byte)0xC3, (byte)0x3C});
        }
        return datas;
    }

    public static int[] packageDataInt(byte[] data,boolean isOurDevice,byte commandID) {
        byte DATALow = (byte) (data.length & 0xff);
        byte DATAHigh = (byte) ((data.length >> 8) & 0xff);
        data = publicOperate.linkByteArray(new byte[]{
                (byte) 0xFF,commandID,DATAHigh,DATALow}, data);
        int sum = Convert.bytesSum(data, 0, data.length);
        byte sumL = (byte) (sum & 0xff);
        byte sumH = (byte) ((sum >> 8) & 0xff);
        if (isOurDevice) {
            data = publicOperate.linkByteArray(new byte[]{
                    (byte) 0xAA}, data, new byte[]{sumH, sumL,(byte)0xCC, (byte)0x33, (byte)0xC3, (byte)0x3C});
        } else {
            data = publicOperate.linkByteArray(new byte[]{
                    (byte) 0x55}, data, new byte[]{sumH, sumL,(byte)0x5A, (byte)0xA5, (byte)0xC3, (byte)0x3C});
        }
        int[] datas=new int[data.length];
        for (int i=0;i<data.length;i++){
            // Each byte is sign-extended, so 0xAA becomes -86, not 170.
            datas[i]=data[i];
        }
        return datas;
    }

}
