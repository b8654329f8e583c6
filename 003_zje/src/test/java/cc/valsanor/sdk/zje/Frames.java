/*
 * Builds the frames and chunks that the ZJE tests compare against BleBase's writes or feed to it
 * as notifications, using its own CRC and hex parsing.
 */
package cc.valsanor.sdk.zje;

/**
 * Test helper: the ZJE frames a lock or key answers with, written independently of the module.
 */
final class Frames {

    private Frames() {
    }

    /** FE, command, two-byte length, content, CRC-16/MODBUS over command, length and content (high byte first). */
    static String frame(String command, String content) {
        // The length counts content bytes, so content 00 gives 0001.
        String body = command + String.format("%04X", content.length() / 2) + content;
        return "FE" + body + String.format("%04X", crc(bytes(body)));
    }

    static int crc(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                // Reflected form: start at FFFF, shift right, and XOR A001 whenever the bit
                // shifted out was set.
                crc = (crc & 1) == 1 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** A frame of at most 20 bytes as the one chunk it is written in, zero-padded. */
    static String chunk(String hex) {
        StringBuilder padded = new StringBuilder(hex);
        // 40 hex digits is one 20-byte write; longer input is returned unchanged.
        while (padded.length() < 40) {
            padded.append('0');
        }
        return padded.toString();
    }

    static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
