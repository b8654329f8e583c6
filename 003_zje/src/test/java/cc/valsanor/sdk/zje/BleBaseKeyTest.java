/*
 * Drives BleBase through a key device. Each test reads what the module wrote with key.takeChunks,
 * answers with key.notify, and checks what RecordingCallBack recorded. The authorisation tests
 * decrypt the 0x80 payload with SECRET_KEY to check its plain fields. The firmware tests feed '~'
 * answers, including a split one and a bad one, and compare the DFU frames an update writes.
 */
package cc.valsanor.sdk.zje;

import static cc.valsanor.sdk.zje.BleBaseLockTest.HANDSHAKE;
import static cc.valsanor.sdk.zje.BleBaseLockTest.SECRET_KEY;
import static cc.valsanor.sdk.zje.Frames.bytes;
import static cc.valsanor.sdk.zje.Frames.chunk;
import static cc.valsanor.sdk.zje.Frames.crc;
import static cc.valsanor.sdk.zje.Frames.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cc.valsanor.blesdk.RecordingCallBack;
import cc.valsanor.blesdk.bean.BleInfoEntity;
import cc.valsanor.blesdk.bean.ResultBean;
import cc.valsanor.stubs.BleDeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ZJE module on a key, and its firmware update, as an app uses them: BleBase against the
 * device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BleBaseKeyTest {

    private static final String KEY_ID = "A1A2A3A4A5A6A7A8";
    /** The manufacturer byte: the two digits after '-' in the device name, 12. */
    private static final String NAME = "ZJEK-12";

    /**
     * Collects every ResultBean the firmware listener passed to bleConnectForFirmWare, in order.
     */
    private final RecordingCallBack callBack = new RecordingCallBack();
    private final List<ResultBean> firmware = new ArrayList<>();
    private final BleBase bleBase = new BleBase(callBack);
    private final BleDeviceStandIn key = BleDeviceStandIn.yuanzhou(NAME, "00:11:22:33:44:88");

    private void connect() {
        // With the last argument true, the handshake goes out as command 0x71, as the next
        // assertion checks. The lock test passes false and sees HANDSHAKE instead.
        bleBase.bleConnect(key.getDevice(), RuntimeEnvironment.getApplication(), SECRET_KEY, "FFFF0A010101", "0001", true);
        key.completeConnection();
        assertEquals(chunk(frame("71", "001122334455667788990011")), key.takeChunks(1).get(0));
        // A successful 0x71 reply under BLECONNECT stores KEY_ID and ends the connect with
        // bleConnectCallBack.
        key.notify(frame("71", "00" + KEY_ID));
    }

    /**
     * Takes the 0x80 frame (89 content bytes, five chunks), checks its CRC, decrypts the 80-byte
     * authorisation with the secret key, checks the CRC inside and returns the plain hex followed
     * by the off-line time and the end time.
     */
    private String takeAuthorisation() throws Exception {
        // Five chunks cover the 95-byte frame: FE, command, two length bytes, 89 content bytes and
        // the CRC. Anything after byte 95 is cut off.
        String frame = String.join("", key.takeChunks(5)).substring(0, 95 * 2);
        // 0x59 is the 89 content bytes: 80 encrypted bytes plus 9 plain ones.
        assertTrue(frame.startsWith("FE800059"));
        // Hex characters 2 to 186 are command, length and content, the span the CRC covers, and
        // the last four are the CRC itself.
        assertEquals(crc(bytes(frame.substring(2, 186))), Integer.parseInt(frame.substring(186), 16));
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytes(SECRET_KEY), "AES"));
        // Hex characters 8 to 168 are the 80 encrypted bytes.
        byte[] plain = cipher.doFinal(bytes(frame.substring(8, 168)));
        // The plain CRC covers bytes 0 to 77 and sits high byte first in bytes 78 and 79, as
        // sendOpenAuthorisation appends it.
        assertEquals(crc(Arrays.copyOf(plain, 78)), ((plain[78] & 0xff) << 8) | (plain[79] & 0xff));
        StringBuilder hex = new StringBuilder();
        for (byte b : plain) {
            hex.append(String.format("%02X", b & 0xff));
        }
        // Hex characters 168 to 186 are the two-byte off-line value and the seven-byte end time.
        return hex + frame.substring(168, 186);
    }

    @Test
    public void keyHandshakeCarriesTheIdThatGetKeyCodeAndInitKeyReturn() {
        // No reply is notified between the calls below, so both results come from the ID the
        // handshake already delivered.
        connect();
        assertTrue(callBack.last("bleConnect").isRet());
        bleBase.getKeyCode();
        assertEquals(KEY_ID, callBack.last("getKeyCode").getObj());
        bleBase.initKey();
        assertTrue(callBack.last("initKey").isRet());
        assertEquals(KEY_ID, callBack.last("initKey").getObj());
    }

    @Test
    public void keyCallsAreRefusedOnALock() {
        // The hc08 factory gives a lock, and it is connected with false as the last argument.
        BleDeviceStandIn lock = BleDeviceStandIn.hc08(NAME, "00:11:22:33:44:99");
        bleBase.bleConnect(lock.getDevice(), RuntimeEnvironment.getApplication(), SECRET_KEY, "FFFF0A010101", "0001", false);
        lock.completeConnection();
        assertEquals(HANDSHAKE, lock.takeChunks(1).get(0));
        lock.notify(frame("11", "00" + KEY_ID));
        bleBase.getKeyCode();
        bleBase.initKey();
        bleBase.setTask(null, Collections.singletonList("1101"), new Date(), new Date(), 0);
        // All three calls are refused without any frame being answered.
        assertFalse(callBack.last("getKeyCode").isRet());
        assertFalse(callBack.last("initKey").isRet());
        assertEquals("该设备类型不支持下发任务", callBack.last("setTask").getMsg());
    }

    @Test
    public void keyOpensALockWithAnEncryptedAuthorisationAfterTheHandshake() throws Exception {
        connect();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // The start 2031-02-03 08:15 becomes 20310203000000 and the end becomes 20310205235959 in
        // the period, while the exact end 20310205183045 goes in the plain tail.
        bleBase.openLock("1234", format.parse("20310203081500"), format.parse("20310205183045"));
        // Key opening first writes HANDSHAKE to the lock. The 0x11 reply under OPENDOORO triggers
        // sendOpenAuthorisation.
        assertEquals(HANDSHAKE, key.takeChunks(1).get(0));
        key.notify(frame("11", "00" + KEY_ID));
        String authorisation = takeAuthorisation();
        assertTrue(authorisation.startsWith("AA0C3300000001000000000000123456789012" + "20310203000000" + "20310205235959"
                + "1234FFFFFFFFFFFF"));
        assertTrue(authorisation.endsWith("0000" + "20310205183045"));
        // No result yet, because only the 0x80 reply ends the opening.
        assertNull(callBack.last("openLock"));
        key.notify(frame("80", "00"));
        assertTrue(callBack.last("openLock").isRet());

        // An empty lock ID is refused with a message.
        bleBase.openLock("", new Date(), new Date());
        assertEquals("请检查参数信息", callBack.last("openLock").getMsg());
    }

    @Test
    public void keySetsATaskForTheFirstArea() throws Exception {
        connect();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        bleBase.setTask(Collections.singletonList("8877665544332211"), Arrays.asList("1101", "1102"),
                format.parse("20261216080000"), format.parse("20261218170000"), 30);
        String authorisation = takeAuthorisation();
        assertTrue(authorisation.startsWith("AA0C3300000001000000000000123456789012" + "20261216000000" + "20261218235959"
                + "1101FFFFFFFFFFFF"));
        assertTrue(authorisation.endsWith("001E" + "20261218170000"));
        key.notify(frame("80", "00"));
        assertTrue(callBack.last("setTask").isRet());
        // The same 0x80 reply becomes setTaskCallBack only, because methodName is SETTASK.
        assertNull(callBack.last("openLock"));

        // Null lists are refused with a message.
        bleBase.setTask(null, null, new Date(), new Date(), 0);
        assertEquals("请检查下发的参数", callBack.last("setTask").getMsg());
    }

    @Test
    public void splitModeSendsWholePacketsOnlyAndJoinsASplitReply() throws Exception {
        connect();
        // Switches split mode on directly, so both the writes and the parsing of replies use
        // numbered packets.
        bleBase.baseSendCommand.setSubpackage(true);
        bleBase.setTask(null, Collections.singletonList("1101"), new Date(), new Date(), 0);
        bleBase.getBleInfo();
        // The 0x80 frame without its FE: 94 bytes in packets numbered 01 to 04 and an end packet
        // FE; the next frame follows at once.
        List<String> chunks = key.takeChunks(6);
        assertEquals(Arrays.asList("0180", "02", "03", "04", "FE"), Arrays.asList(chunks.get(0).substring(0, 4),
                chunks.get(1).substring(0, 2), chunks.get(2).substring(0, 2), chunks.get(3).substring(0, 2),
                chunks.get(4).substring(0, 2)));
        // The sixth chunk is already the 0x74 request, so the split 0x80 frame was written
        // completely before it.
        assertEquals(chunk(frame("74", "")), chunks.get(5));

        // The key answers the same way: packet 01, then the end packet.
        String registration = frame("74", "00" + KEY_ID + "20261216093000" + "0102" + "5A").substring(2);
        // Packet 01 carries the first 19 bytes (38 hex characters).
        key.notify("01" + registration.substring(0, 38));
        key.notify(chunk("FE" + registration.substring(38)));
        // The joined reply is parsed once, and battery 5A reads as 90.
        assertEquals(90, ((BleInfoEntity) callBack.last("getBleInfo").getObj()).getBatteryPower());
    }

    /** A DFU frame: AA, FF, F9, two-byte length, data, two-byte sum of FF through data, CC 33 C3 3C. */
    private static String dfuFrame(String data) {
        // The length counts data bytes, so "03030000" gives 0004.
        String body = "FFF9" + String.format("%04X", data.length() / 2) + data;
        int sum = 0;
        for (byte b : bytes(body)) {
            sum += b & 0xff;
        }
        // Only the low 16 bits of the sum are kept.
        return "AA" + body + String.format("%04X", sum & 0xffff) + "CC33C33C";
    }

    private String takeFrame(String expected) {
        int length = expected.length() / 2;
        // Reads enough 20-byte chunks to cover the frame: a 1039-byte segment frame needs 52.
        return String.join("", key.takeChunks((length + 19) / 20)).substring(0, length * 2);
    }

    /** Connects for a firmware update; returns the chunk that asks for the firmware information. */
    private String connectForFirmware() {
        // The lambda records each bean the firmware listener gets and ignores the type.
        bleBase.bleConnectForFirmWare(key.getDevice(), RuntimeEnvironment.getApplication(), SECRET_KEY, "FFFF0A010101",
                "0001", true, (bean, type) -> firmware.add(bean));
        key.completeConnection();
        return key.takeChunks(1).get(0);
    }

    @Test
    public void firmwareInformationReachesTheListenerThenTheConnectionGoesOn() {
        assertEquals(chunk("7E323046464430313230303030464437420D"), connectForFirmware());
        String answer = "7E32304646443030304130303656312E302E33464332310D"; // ~20FFD000A006V1.0.3FC21\r
        // The first 20 bytes have no closing 0x0D, so they stay buffered and no callback comes.
        key.notify(answer.substring(0, 40));
        assertTrue(firmware.isEmpty());
        // The rest completes the answer, and the parsed info V1.0.3 reaches the listener.
        key.notify(answer.substring(40));
        assertEquals(1, firmware.size());
        assertEquals("V1.0.3", firmware.get(0).getObj());
        // The answer ends the connect timer, so a long update is not cut off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(callBack.names.isEmpty());

        // With false and no file, the connection goes on with the usual 0x71 handshake.
        bleBase.checkFirmVersionUpdate(false, null);
        assertEquals(chunk(frame("71", "001122334455667788990011")), key.takeChunks(1).get(0));
        key.notify(frame("71", "00" + KEY_ID));
        assertEquals("蓝牙连接成功", callBack.last("bleConnect").getMsg());
    }

    @Test
    public void firmwareAnswerWithAChecksumBelow1000IsRead() {
        connectForFirmware();
        StringBuilder info = new StringBuilder("V1.0.3");
        while (info.length() < 502) {
            info.append('z');
        }
        // 502 (1F6) characters of information; their checksum is 0FAA.
        StringBuilder answer = new StringBuilder();
        // The checksum 0FAA has a leading zero, so this checks that a four-digit checksum below
        // 0x1000 is still accepted.
        for (char c : ("~20FFD000A1F6" + info + "0FAA\r").toCharArray()) {
            answer.append(String.format("%02X", (int) c));
        }
        key.notify(answer.toString());
        assertEquals(info.toString(), firmware.get(0).getObj());
    }

    @Test
    public void firmwareAnswerWithABadChecksumEndsInTheConnectTimeout() {
        connectForFirmware();
        // The answer is cleared and dropped without stopTimer, so the connect timer fails
        // bleConnect after 11 seconds.
        key.notify("7E32304646443030304130303656312E302E33464332300D"); // checksum FC20 instead of FC21
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(firmware.isEmpty());
        assertFalse(callBack.last("bleConnect").isRet());
        assertEquals("蓝牙断开", callBack.last("bleConnect").getMsg());
    }

    @Test
    public void updateWritesHandshakeEverySegmentAndTheEnd() throws Exception {
        connectForFirmware();
        // 1030 bytes make one full 1024-byte segment (length 0400) and a 6-byte one (length 0006).
        byte[] content = new byte[1030];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), content);
        StringBuilder hex = new StringBuilder();
        for (byte b : content) {
            hex.append(String.format("%02X", b & 0xff));
        }
        StringBuilder md5 = new StringBuilder();
        // The first frame carries the first 8 bytes of the MD5 of the file.
        for (byte b : Arrays.copyOf(MessageDigest.getInstance("MD5").digest(content), 8)) {
            md5.append(String.format("%02X", b & 0xff));
        }

        bleBase.checkFirmVersionUpdate(true, file.getPath());
        // The expected frames are the start frame with length 000A for the 8 MD5 bytes plus 0800,
        // the two segments, and the empty end frame 03030000.
        for (String expected : Arrays.asList(dfuFrame("0001000A" + md5 + "0800"),
                dfuFrame("01020400" + hex.substring(0, 2048)), dfuFrame("02020006" + hex.substring(2048)),
                dfuFrame("03030000"))) {
            assertEquals(expected, takeFrame(expected));
        }
        // A completed update sends nothing to the firmware listener.
        assertTrue(firmware.isEmpty());

        bleBase.checkFirmVersionUpdate(true, file.getPath() + ".missing");
        // A missing file produces a failed bean for the firmware listener.
        assertFalse(firmware.get(0).isRet());
    }
}
