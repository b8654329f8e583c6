/*
 * Converts between hex text, bytes and ints in frames, and between millisecond times and the date
 * strings of the lock protocol. Every method is static and stateless. The Calendar and
 * SimpleDateFormat objects are created per call and use the default time zone.
 */
package cc.valsanor.sdk.hc.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 数据转换工具：十六进制字符串、字节、整数与时间之间的转换。
 */
public class Convert {

    /**
     * 十六进制字符串转int数组，每个字节一个int（0~255），如"0A01"得{0x0A, 0x01}
     */
    public static int[] hexStringToInts(String hex) {
        // An odd-length string drops its last character, a non-hex pair throws
        // NumberFormatException, and an empty string gives an empty array.
        int[] ints = new int[hex.length() / 2];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return ints;
    }

    /**
     * 字节数组转大写十六进制字符串，如{0x0A, (byte) 0xFF}得"0AFF"；null返回null
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking to 0..255 makes every byte, negative ones included, format as exactly two
            // digits.
            builder.append(String.format("%02X", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * 同bytesToHexString
     */
    public static String bytesToString(byte[] bytes) {
        return bytesToHexString(bytes);
    }

    /**
     * 字节数组按高位在前转无符号整数，如{0x01, 0x2C}得300
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Each byte shifts the earlier ones up eight bits, so arrays longer than four bytes
            // keep only their last four, and an empty array gives 0.
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    /**
     * 从start起到倒数第tail个字节之前的无符号累加和（帧校验和：功能码、长度、状态、内容）
     */
    public static int bytesSum(byte[] bytes, int start, int tail) {
        int sum = 0;
        // The end bound leaves out the last tail bytes, so tail 2 skips a two-byte checksum; if
        // start reaches that bound the loop never runs and the sum is 0.
        for (int i = start; i < bytes.length - tail; i++) {
            sum += bytes[i] & 0xff;
        }
        return sum;
    }

    /**
     * 毫秒时间转16位字符串：yyyyMMddHHmmss加两位星期（01星期一 ~ 07星期日）
     */
    public static String parse2DateStr_yyyyMMddHHmmssee(long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        // DAY_OF_WEEK counts Sunday as 1 through Saturday as 7. Adding 5, taking mod 7 and adding
        // 1 maps Monday (2) to 1, Saturday (7) to 6 and Sunday (1) to 7.
        int week = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(calendar.getTime())
                + String.format(Locale.US, "%02d", week);
    }

    /**
     * 时间字符串转Date：10位为yyMMddHHmm，14位及以上取前14位为yyyyMMddHHmmss；无法解析返回null
     */
    public static Date timeTampToDate(String hex) {
        try {
            // Lengths below 10, or from 11 to 13, skip both branches and return null without
            // logging.
            if (hex.length() == 10) {
                return new SimpleDateFormat("yyMMddHHmm", Locale.US).parse(hex);
            }
            if (hex.length() >= 14) {
                return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(hex.substring(0, 14));
            }
        } catch (ParseException e) {
            LogUtils.e("时间解析失败:" + hex);
        }
        return null;
    }
}
