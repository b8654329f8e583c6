/*
 * Encrypts hex text with AES in ECB mode without padding, as used for the key authorisation. Both
 * strings are turned into bytes by toBytes, encrypted in one doFinal call, and the result is
 * returned as hex.
 */
package cc.valsanor.sdk.zje.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/NoPadding加密，明文与密钥都是十六进制字符串（密钥32位，即16字节），明文须是16字节的整数倍。
 */
public class AES_Encryption {

    /**
     * @return 密文的大写十六进制字符串
     */
    public static String encrypt(String hexText, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(toBytes(key), "AES"));
            return Convert.bytesToHexString(cipher.doFinal(toBytes(hexText)));
        } catch (GeneralSecurityException e) {
            // A key that is not 16, 24 or 32 bytes long, or plain text that is not whole 16-byte
            // blocks, ends up here as an unchecked exception.
            throw new IllegalArgumentException("AES加密失败", e);
        }
    }

    private static byte[] toBytes(String hex) {
        int[] ints = Convert.hexStringToInts(hex);
        byte[] bytes = new byte[ints.length];
        for (int i = 0; i < ints.length; i++) {
            // Only the low 8 bits of each value are kept, so 0xFF becomes byte -1.
            bytes[i] = (byte) ints[i];
        }
        return bytes;
    }
}
