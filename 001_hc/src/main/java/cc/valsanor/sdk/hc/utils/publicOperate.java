/*
 * Concatenates int or byte arrays in argument order, and left-pads int arrays with zeros to a
 * fixed count.
 */
package cc.valsanor.sdk.hc.utils;

/**
 * 数组拼接与补齐工具
 */
public class publicOperate {

    /**
     * 按顺序拼接多个int数组
     */
    public static int[] linkIntArray(int[]... arrays) {
        int length = 0;
        for (int[] array : arrays) {
            // The first pass sizes the result so that the second pass copies each array exactly
            // once; a null element throws NullPointerException.
            length += array.length;
        }
        int[] result = new int[length];
        int position = 0;
        for (int[] array : arrays) {
            System.arraycopy(array, 0, result, position, array.length);
            position += array.length;
        }
        return result;
    }

    /**
     * 按顺序拼接多个byte数组
     */
    public static byte[] linkByteArray(byte[]... arrays) {
        int length = 0;
        for (byte[] array : arrays) {
            length += array.length;
        }
        byte[] result = new byte[length];
        int position = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, position, array.length);
            position += array.length;
        }
        return result;
    }

    /**
     * 在左边补0到n个，如({0x01}, 2)得{0x00, 0x01}；已够n个的原样返回
     */
    public static int[] completBytesStart(int[] ints, int n) {
        if (ints.length >= n) {
            // Returns the very same instance rather than a copy, and a longer array is not
            // trimmed.
            return ints;
        }
        // A fresh int array starts as zeros, and these become the leading padding.
        return linkIntArray(new int[n - ints.length], ints);
    }
}
