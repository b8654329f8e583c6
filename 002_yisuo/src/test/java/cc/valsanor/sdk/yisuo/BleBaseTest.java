/*
 * Drives BleBase against a yuanzhou BleDeviceStandIn as an app would. Every frame written has
 * function 01, with a project byte in the second payload position, and reply() echoes that project
 * after its status. This pairing is how multi-step operations such as getBleInfo, initKey,
 * openLock, setTask and readLog advance one reply at a time. Tests read the written 20-byte chunks
 * with takeChunks, push replies with notify, advance the main looper to reach timeouts, and check
 * the last ResultBean under each callback name.
 */
package cc.valsanor.sdk.yisuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Looper;

import cc.valsanor.blesdk.RecordingCallBack;
import cc.valsanor.blesdk.bean.BleInfoEntity;
import cc.valsanor.blesdk.bean.Door;
import cc.valsanor.blesdk.bean.DoorSensor;
import cc.valsanor.blesdk.bean.LockStateEntity;
import cc.valsanor.blesdk.bean.LogEntity;
import cc.valsanor.blesdk.bean.SpringBolt;
import cc.valsanor.stubs.BleDeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The YISUO key module as an app uses it: BleBase against the device stand-in (远洲 service).
 */
@RunWith(RobolectricTestRunner.class)
public class BleBaseTest {

    /**
     * Eight bytes written as 16 hex digits. It is sent in the open and init frames and returned in
     * lock-code and log replies.
     */
    private static final String LOCK_CODE = "1122334455667788";
    /**
     * Ten bytes written as 20 hex digits, the content of a key-code reply.
     */
    private static final String KEY_ID = "000000000000000000AB";

    private final RecordingCallBack callBack = new RecordingCallBack();
    private final BleBase bleBase = new BleBase(callBack);
    private final BleDeviceStandIn key = BleDeviceStandIn.yuanzhou("YS-KEY", "00:11:22:33:44:66");

    /** A key reply to a 0x01 request: EF 01 01, length, status, project and content, then the sum. */
    static String reply(String statusProjectContent) {
        // Function 01 is part of body here, so it is summed along with the length, status, project
        // and content. Example: reply("00" + "10") gives body 0100040010, sum 1+0+4+0+0x10 = 0x15,
        // and the frame EF0101000400100015.
        String body = "01" + String.format("%04X", statusProjectContent.length() / 2 + 2) + statusProjectContent;
        int sum = 0;
        for (int i = 0; i < body.length(); i += 2) {
            sum += Integer.parseInt(body.substring(i, i + 2), 16);
        }
        return "EF01" + body + String.format("%04X", sum);
    }

    private void connect() {
        connect(key);
        // Answers the activation with status 00 and project 10.
        key.notify(reply("00" + "10"));
    }

    /** Connects and takes the activate and bind frames, leaving the activation unanswered. */
    private void connect(BleDeviceStandIn device) {
        // This overload leaves the activation unanswered. Tests use it to show that bleConnect
        // success and later requests do not wait for that answer.
        bleBase.bleConnect(device.getDevice(), RuntimeEnvironment.getApplication(), "key", "FFFF0A010101", "0001", true);
        device.completeConnection();
        assertEquals(Arrays.asList("EF0101000C02105623890111F243AF0317000000", "EF01200003010024000000000000000000000000"),
                device.takeChunks(2));
    }

    /** A log: user id at content bytes 5-6, time (yyMMddHHmm) at 9-13, lock id at 14-21, outcome at 22. */
    private static String log(String userId, String time, String lockId, String outcome) {
        // Status, project and 23 content bytes make 25 bytes, so the length field is 0x1B.
        return reply("00" + "0C" + "0000000000" + userId + "0000" + time + lockId + outcome);
    }

    private static String logCount(String count) {
        // The two-byte count follows six zero content bytes and is read as hex.
        return reply("00" + "0B" + "000000000000" + count + "0000000000000000");
    }

    @Test
    public void connectsAndDisconnects() {
        connect();
        assertTrue(callBack.last("bleConnect").isRet());
        bleBase.disConnect();
        assertTrue(callBack.last("disConnect").isRet());
        // The first disConnect drops the gatt, so a second call reports the gatt message.
        bleBase.disConnect();
        assertEquals("gatt异常，蓝牙断开", callBack.last("disConnect").getMsg());
    }

    @Test
    public void connectingAgainClosesTheEarlierGatt() {
        connect();
        // The shadow device lists the gatts opened on it; index 0 is the one from the first
        // connect.
        BluetoothGatt first = shadowOf(key.getDevice()).getBluetoothGatts().get(0);
        BleDeviceStandIn second = BleDeviceStandIn.yuanzhou("YS-KEY", "00:11:22:33:44:67");
        connect(second);
        assertTrue(shadowOf(first).isClosed());
        // The earlier key going away no longer ends the new connection.
        key.drop();
        // The request landing on second shows that the new gatt is the one in use.
        bleBase.getLockCode();
        assertEquals("EF01010004011200180000000000000000000000", second.takeChunks(1).get(0));
    }

    @Test
    public void connectThatStallsBeforeDiscoveryIsDisconnectedByItsTimeout() {
        bleBase.bleConnect(key.getDevice(), RuntimeEnvironment.getApplication(), "key", "FFFF0A010101", "0001", true);
        BluetoothGatt gatt = shadowOf(key.getDevice()).getBluetoothGatts().get(0);
        // The callback BleBase installed is saved so it can be restored after the link comes up
        // unseen.
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        // The link comes up, but the module never hears of it, so no service discovery follows.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
        });
        shadowOf(gatt).notifyConnection(key.getDevice().getAddress());
        shadowOf(gatt).setGattCallback(app);
        // Eleven seconds is enough for the connect timeout. It disconnects the gatt and reports
        // only through bleConnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(shadowOf(gatt).isConnected());
        assertEquals(Arrays.asList("bleConnect"), callBack.names);
        assertEquals("蓝牙断开", callBack.last("bleConnect").getMsg());
    }

    @Test
    public void frameWithAnEmptyPayloadCarriesItsChecksum() {
        connect();
        // With an empty payload, the length is 0x0002 and the checksum is 01+00+02 = 0x0003, and
        // the frame is zero-padded to one 20-byte chunk.
        bleBase.baseSendCommand.write(0x01, new int[0]);
        assertEquals("EF01010002000300000000000000000000000000", key.takeChunks(1).get(0));
    }

    @Test
    public void readsTheLockCodeAndTheKeyCode() {
        connect();
        bleBase.getLockCode();
        // Payload 01 12 gives length 0x0004 and checksum 01+00+04+01+12 = 0x18.
        assertEquals("EF01010004011200180000000000000000000000", key.takeChunks(1).get(0));
        key.notify(reply("00" + "12" + "000000000000" + LOCK_CODE));
        assertEquals(LOCK_CODE, callBack.last("getLockCode").getObj());

        bleBase.getKeyCode();
        // Project 00 requests the key code, with checksum 01+00+04+01+00 = 6.
        assertEquals("EF01010004010000060000000000000000000000", key.takeChunks(1).get(0));
        key.notify(reply("00" + "00" + KEY_ID));
        assertTrue(callBack.last("getKeyCode").isRet());
        assertEquals(KEY_ID, callBack.last("getKeyCode").getObj());
    }

    @Test
    public void refusedLockCodeAnswersFalseAndStopsTheTimer() {
        connect();
        bleBase.getLockCode();
        key.notify(reply("01" + "12"));
        // Six seconds would let a running timeout fire. The last result is still the refusal, so
        // the refusal stopped the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(callBack.last("getLockCode").isRet());
        assertEquals("获取锁ID失败", callBack.last("getLockCode").getMsg());
        assertNull(callBack.last("getLockCode").getObj());
    }

    @Test
    public void batteryVersionAndClockMakeOneDeviceInfo() throws Exception {
        connect();
        bleBase.getBleInfo();
        // All three requests, with projects 0A, 0E and 09, are written before any reply.
        assertEquals(Arrays.asList("EF01010004010A00100000000000000000000000", "EF01010004010E00140000000000000000000000",
                "EF010100040109000F0000000000000000000000"), key.takeChunks(3));
        // The battery byte 0x55 is 85.
        key.notify(reply("00" + "0A" + "55"));
        key.notify(reply("00" + "0E" + "0102"));
        // Two of the three replies are not enough; getBleInfo waits for all three.
        assertNull(callBack.last("getBleInfo"));
        key.notify(reply("00" + "09" + "20261216093000"));
        assertTrue(callBack.last("getBleInfo").isRet());
        BleInfoEntity info = (BleInfoEntity) callBack.last("getBleInfo").getObj();
        assertEquals(85, info.getBatteryPower());
        assertEquals("0102", info.getFirmwareVersion());
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").parse("20261216093000"), info.getClock());
    }

    @Test
    public void readsTheLockState() {
        connect();
        bleBase.getLockState();
        assertEquals("EF01010004016000660000000000000000000000", key.takeChunks(1).get(0));
        // State bytes 03 01 00 give door OPEN, bolt POPUP and sensor ON, and 01 00 01 below gives
        // bolt RETRACT.
        key.notify(reply("00" + "60" + "030100"));
        LockStateEntity state = (LockStateEntity) callBack.last("getLockState").getObj();
        assertEquals(Door.OPEN, state.getDoorStat());
        assertEquals(SpringBolt.POPUP, state.getSpringBoltStat());
        assertEquals(DoorSensor.ON, state.getDoorSensorStat());

        bleBase.getLockState();
        key.notify(reply("00" + "60" + "010001"));
        state = (LockStateEntity) callBack.last("getLockState").getObj();
        assertEquals(SpringBolt.RETRACT, state.getSpringBoltStat());
    }

    @Test
    public void setsTheClock() throws Exception {
        connect();
        bleBase.setBleClock(new SimpleDateFormat("yyyyMMddHHmmss").parse("20261216093005"));
        // Length 0x000A counts 02, 09 and six time bytes (two-digit year through seconds), which
        // is 8 bytes, plus 2.
        assertTrue(key.takeChunks(1).get(0).startsWith("EF0101000A0209261216093005"));
        key.notify(reply("00" + "09"));
        assertTrue(callBack.last("setBleClock").isRet());
    }

    @Test
    public void initialisesTheKeyThroughAreaCustomerCodeAndKeyId() {
        connect();
        bleBase.initKey();
        // initKey sends three requests, projects 0F, 03 and 00, each only after the previous one's
        // reply.
        assertEquals("EF01010005020F04001B00000000000000000000", key.takeChunks(1).get(0));
        key.notify(reply("00" + "0F"));
        // The 03 frame carries the lock argument that was given to bleConnect.
        assertEquals("EF0101000A0203FFFF0A010101021B0000000000", key.takeChunks(1).get(0));
        key.notify(reply("00" + "03"));
        assertEquals("EF01010004010000060000000000000000000000", key.takeChunks(1).get(0));
        // The key-code step's reply completes initKey rather than getKeyCode.
        assertNull(callBack.last("initKey"));
        key.notify(reply("00" + "00" + KEY_ID));
        assertTrue(callBack.last("initKey").isRet());
        assertEquals(KEY_ID, callBack.last("initKey").getObj());
        assertNull(callBack.last("getKeyCode"));
    }

    @Test
    public void initKeyRefusedAtTheAreaStepReportsFailure() {
        connect();
        bleBase.initKey();
        key.notify(reply("01" + "0F"));
        // A refusal at the first step ends initKey with ret false.
        assertFalse(callBack.last("initKey").isRet());
    }

    @Test
    public void initialisesALockCode() {
        connect();
        bleBase.initLockCode(LOCK_CODE);
        // The first chunk equals the HC-08 init frame. The project 0D frame follows, with length
        // 0x18: 22 payload bytes made of 02, 0D, the lock argument twice and the eight-byte lock
        // code. Its 29 bytes spill into a second chunk.
        assertEquals(Arrays.asList("EF0180000481FF02040000000000000000000000", "EF01010018020DFFFF0A010101FFFF0A01010111",
                "2233445566778806A20000000000000000000000"), key.takeChunks(3));
        key.notify(reply("00" + "0D"));
        assertTrue(callBack.last("initLockCode").isRet());
    }

    @Test
    public void opensALockWithResetOperatorLockAndRuleFrames() throws Exception {
        connect();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        bleBase.openLock(LOCK_CODE, format.parse("20261216080000"), format.parse("20261216180000"));
        // Seven chunks: project 05, project 08, project 07 over two chunks and project 06 over
        // three.
        List<String> chunks = key.takeChunks(7);
        assertEquals("EF01010005020500000D00000000000000000000", chunks.get(0));
        assertEquals("EF0101000E020800000001414100000000009C00", chunks.get(1));
        assertTrue((chunks.get(2) + chunks.get(3)).startsWith("EF010100100207000000001122334455667788"));
        // The 06 frame holds the start and end times as yyMMddHHmm.
        assertTrue(String.join("", chunks.subList(4, 7)).startsWith("EF0101002E020600" + "0000" + "0000" + "01"
                + "2612160800" + "2612161800"));
        // Only the reply to the last frame, project 06, is needed to finish openLock.
        key.notify(reply("00" + "06"));
        assertTrue(callBack.last("openLock").isRet());
        assertEquals("开门成功", callBack.last("openLock").getMsg());
    }

    @Test
    public void setsATaskWithLocksAndAreasFourToAFrame() {
        connect();
        // The X_ lock contributes only its last 16 digits. The areas appear as eight F-padded
        // bytes, 1101FFFFFFFFFFFF and 12FFFFFFFFFFFFFF.
        bleBase.setTask(Arrays.asList("1111111111111111", "2222222222222222", "X_3333333333333333"),
                Arrays.asList("110100", "12"), new Date(), new Date(), 5);
        // The frames are 05, 08, a 07 frame of three chunks, a 07 frame of two chunks and a 06
        // frame of three.
        List<String> chunks = key.takeChunks(1 + 1 + 3 + 2 + 3);
        // Entries go four to a frame: the three locks and the first area fill the first frame,
        // whose length is 0x28 = 2 + 4 + 4*8 + 2.
        assertTrue(String.join("", chunks.subList(2, 5)).startsWith("EF01010028020700000004"
                + "1111111111111111" + "2222222222222222" + "3333333333333333" + "1101FFFFFFFFFFFF"));
        // The second 07 frame carries 0004 0001 where the first carried 0000 0004, followed by a
        // single entry.
        assertTrue(chunks.get(5).startsWith("EF0101001002070004000112FFFFFFFFFFFFFF"));
        // After 0000, this 06 frame has 012C (300), where openLock's has 0000.
        assertTrue(chunks.get(7).startsWith("EF0101002E020600" + "0000" + "012C"));
        key.notify(reply("00" + "06"));
        assertTrue(callBack.last("setTask").isRet());
        // The 06 reply finishes setTask and never reaches openLock.
        assertNull(callBack.last("openLock"));
    }

    @Test
    public void readsEveryLogInTurn() throws Exception {
        connect();
        bleBase.readLog();
        // The count request has payload 01 0B 00, so its length is 0x0005 and its checksum
        // 1+5+1+0x0B = 0x12.
        assertEquals("EF01010005010B00001200000000000000000000", key.takeChunks(1).get(0));
        key.notify(logCount("0002"));
        // Once the count is known, each log is requested with project 0C.
        assertEquals("EF0101000A010C0101FFFF000102190000000000", key.takeChunks(1).get(0));
        key.notify(log("0001", "2612160930", LOCK_CODE, "00"));
        // After each log the key receives a 020C frame, then the next read request while logs
        // remain.
        assertEquals(Arrays.asList("EF0101000A020C0101FFFF0001021A0000000000", "EF0101000A010C0101FFFF000102190000000000"),
                key.takeChunks(2));
        key.notify(log("0002", "2612161015", "8877665544332211", "FF"));
        // After the last log only the 020C frame follows.
        assertEquals("EF0101000A020C0101FFFF0001021A0000000000", key.takeChunks(1).get(0));

        assertTrue(callBack.last("readLog").isRet());
        List<?> logs = (List<?>) callBack.last("readLog").getObj();
        assertEquals(2, logs.size());
        LogEntity first = (LogEntity) logs.get(0);
        assertEquals(LOCK_CODE, first.getLockId());
        assertEquals("0001", first.getUserId());
        assertEquals(new SimpleDateFormat("yyMMddHHmm").parse("2612160930"), first.getActionDate());
        // Outcome 00 marks success and FF marks failure.
        assertTrue(first.isSuccess());
        assertFalse(((LogEntity) logs.get(1)).isSuccess());
    }

    @Test
    public void readsLogsBeforeAnyAnswerAndThroughEachNewConnection() {
        connect(key);
        // bleConnect has already reported success even though the activation is unanswered.
        assertTrue(callBack.last("bleConnect").isRet());
        bleBase.readLog();
        assertEquals("EF01010005010B00001200000000000000000000", key.takeChunks(1).get(0));
        bleBase.disConnect();

        BleDeviceStandIn second = BleDeviceStandIn.yuanzhou("YS-KEY", "00:11:22:33:44:67");
        connect(second);
        bleBase.readLog();
        assertEquals("EF01010005010B00001200000000000000000000", second.takeChunks(1).get(0));
        second.notify(logCount("0002"));
        second.notify(log("0001", "2612160930", LOCK_CODE, "00"));
        second.notify(log("0002", "2612161015", LOCK_CODE, "00"));
        assertEquals(2, ((List<?>) callBack.last("readLog").getObj()).size());
        assertEquals(Arrays.asList("EF0101000A010C0101FFFF000102190000000000", "EF0101000A020C0101FFFF0001021A0000000000",
                "EF0101000A010C0101FFFF000102190000000000", "EF0101000A020C0101FFFF0001021A0000000000"), second.takeChunks(4));
        // Everything written after disConnect went to the second device.
        assertEquals(0, key.untaken());
    }

    @Test
    public void logCountIsReadAsHexSoTenLogsAreAllRead() {
        connect();
        bleBase.readLog();
        // The count 000A is 10, so ten logs must arrive before the success message.
        key.notify(logCount("000A"));
        for (int i = 0; i < 10; i++) {
            key.notify(log("0001", "2612160930", LOCK_CODE, "00"));
        }
        assertEquals("日志获取成功", callBack.last("readLog").getMsg());
        assertEquals(10, ((List<?>) callBack.last("readLog").getObj()).size());
    }

    @Test
    public void logCountOfZeroAnswersNoLogs() {
        connect();
        bleBase.readLog();
        key.notify(logCount("0000"));
        // A zero count ends readLog at once, with ret false.
        assertFalse(callBack.last("readLog").isRet());
        assertEquals("无日志", callBack.last("readLog").getMsg());
    }

    @Test
    public void stalledLogReadReportsTheLogsReadSoFar() {
        connect();
        bleBase.readLog();
        key.notify(logCount("0003"));
        key.notify(log("0001", "2612160930", LOCK_CODE, "00"));
        // Thirty-one seconds covers the log-read timeout, and the result still carries the one log
        // already read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("日志获取超时", callBack.last("readLog").getMsg());
        assertEquals(1, ((List<?>) callBack.last("readLog").getObj()).size());
    }

    @Test
    public void removeLogIsRefusedAndAnUnansweredCallTimesOut() {
        connect();
        // removeLog is refused even while connected.
        bleBase.removeLog();
        assertFalse(callBack.last("removeLog").isRet());
        bleBase.getLockCode();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("操作超时", callBack.last("getLockCode").getMsg());
    }

    @Test
    public void partialFrameWaitsForTheRestAndBadChecksumIsDropped() {
        connect();
        bleBase.getLockCode();
        String frame = reply("00" + "12" + "000000000000" + LOCK_CODE);
        // A length of 0x0001 is dropped, and so is a full frame whose last checksum byte is wrong.
        key.notify("EF0101000100");
        key.notify(frame.substring(0, frame.length() - 2) + "00");
        // The first 10 bytes wait in the buffer until the rest arrives.
        key.notify(frame.substring(0, 20));
        assertNull(callBack.last("getLockCode"));
        key.notify(frame.substring(20));
        assertEquals(LOCK_CODE, callBack.last("getLockCode").getObj());
    }
}
