/*
 * Inherits every HC-08 conversion as statics, and adds two date-to-string formats and big-endian
 * splitting of an int into n bytes.
 */
package cc.valsanor.sdk.yisuo.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 数据转换工具：在HC-08模块的转换之外，加上钥匙用到的时间格式与整数拆分。
 */
public class Convert extends cc.valsanor.sdk.hc.utils.Convert {

    /**
     * Date转"yyyy-MM-dd HH:mm:ss"
     */
    public static String parse2DateStr_yyyyMMddHHmmssee2(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * Date转"yyyyMMddHHmmss"
     */
    public static String DateStrDealServerStrDate(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
    }

    /**
     * 整数转n个字节，高位在前，如(300, 2)得{0x01, 0x2C}
     */
    public static int[] intToInts(int value, int n) {
        int[] ints = new int[n];
        // Filling from the last index puts the low byte last. Because value >>= 8 is arithmetic, a
        // negative value fills the high slots with 255, and an n below 4 drops the high bytes.
        for (int i = n - 1; i >= 0; i--) {
            ints[i] = value & 0xff;
            value >>= 8;
        }
        return ints;
    }
}
