/*
 * Adds three things to the inherited conversions: a byte sum, a date format with milliseconds, and
 * random hex digits, which fill the random fields of the key authorisation.
 */
package cc.valsanor.sdk.zje.utils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 数据转换工具：在钥匙模块的转换之外，加上按长度求和、毫秒时间格式与随机十六进制串。
 */
public class Convert extends cc.valsanor.sdk.yisuo.utils.Convert {

    /**
     * One generator is shared by every getRandomString call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 从start起len个字节的无符号累加和
     */
    public static int bytesSum(byte[] bytes, int start, int len) {
        int sum = 0;
        for (int i = start; i < start + len; i++) {
            // Masking reads bytes as unsigned, so FF and 01 sum to 256; indices past the array end
            // throw.
            sum += bytes[i] & 0xff;
        }
        return sum;
    }

    /**
     * Date转"yyyy-MM-dd HH:mm:ss.SSS"
     */
    public static String DateStrDealServerStr(Date date) {
        // Builds a new formatter on each call and uses the default time zone; Locale.US keeps the
        // digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date);
    }

    /**
     * n位随机十六进制数字（大写）
     */
    public static String getRandomString(int n) {
        // An n of zero or less gives an empty string.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < n; i++) {
            builder.append("0123456789ABCDEF".charAt(RANDOM.nextInt(16)));
        }
        return builder.toString();
    }
}
