/*
 * Extends the HC-08 array helpers with right-padding of strings and fixed-length GB2312 byte
 * arrays.
 */
package cc.valsanor.sdk.yisuo.utils;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * 数组拼接与补齐工具：在HC-08模块的之外，加上字符串右补齐与GB2312编码。
 */
public class publicOperate extends cc.valsanor.sdk.hc.utils.publicOperate {

    /**
     * 在右边用ch补齐到n个字符，如("1234", 8, 'F')得"1234FFFF"；已够n个的原样返回
     */
    public static String completStrEnd(String str, int n, char ch) {
        StringBuilder builder = new StringBuilder(str);
        // A string already n or more long is returned unchanged, never truncated.
        while (builder.length() < n) {
            builder.append(ch);
        }
        return builder.toString();
    }

    /**
     * str的GB2312编码，每字节一个int，不足n个在后面补0，超过n个截掉
     */
    public static int[] getGb2312Ints(String str, int n) {
        // copyOf pads with zero bytes or cuts at n, and a cut can split a two-byte character.
        byte[] bytes = Arrays.copyOf(str.getBytes(Charset.forName("GB2312")), n);
        int[] ints = new int[n];
        for (int i = 0; i < n; i++) {
            ints[i] = bytes[i] & 0xff;
        }
        return ints;
    }
}
