/*
 * Computes the 16-bit check value that frames carry, either over an int array holding one byte per
 * element or over hex text.
 */
package cc.valsanor.sdk.zje.utils;

/**
 * CRC-16/MODBUS（初值0xFFFF，多项式0xA001反序），调用方按高字节在前发送和比较。
 */
public class CRC16 {

    /**
     * data前len个字节（每个int一个字节）的CRC，如"123456789"的ASCII得0x4B37
     */
    public static int GeneralCRCFun(int[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            // Only the low byte of each element counts.
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                // Shifts right once per bit and applies 0xA001 when a 1 drops out. Empty input
                // returns 0xFFFF unchanged.
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    /**
     * 十六进制字符串所表示字节的CRC
     */
    public static int GetModBusCRC(String hex) {
        int[] data = Convert.hexStringToInts(hex);
        return GeneralCRCFun(data, data.length);
    }
}
