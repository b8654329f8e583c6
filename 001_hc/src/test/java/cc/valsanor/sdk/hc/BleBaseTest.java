/*
 * Drives BleBase the way an app would, against an hc08 BleDeviceStandIn, and checks both sides of
 * every exchange. On one side are the 20-byte chunks BleBase writes, read as hex with takeChunks.
 * On the other is the ResultBean it hands RecordingCallBack under each callback name. Replies are
 * built by reply() and pushed with notify, and the main looper is advanced to reach timeouts.
 * Nearly every test begins with connect(), which expects the activation and bind frames in that
 * order and then answers the activation, so any change to that handshake breaks them all.
 */
package cc.valsanor.sdk.hc;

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

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The HC-08 lock module as an app uses it: BleBase against the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BleBaseTest {

    /**
     * Eight bytes written as 16 hex digits. It is embedded in lockInfoReply and expected verbatim
     * inside the init and open frames.
     */
    private static final String LOCK_CODE = "1122334455667788";

    /**
     * Records each result under its callback name. last(name) is null for a name never called
     * back, which several tests assert to prove a reply went to the right operation.
     */
    private final RecordingCallBack callBack = new RecordingCallBack();
    /**
     * JUnit creates a new instance for each test, so every test starts with a fresh BleBase and a
     * fresh device.
     */
    private final BleBase bleBase = new BleBase(callBack);
    private final BleDeviceStandIn lock = BleDeviceStandIn.hc08("HC-08", "00:11:22:33:44:55");

    /** A lock reply: EF 01, function, length, status and content, then the two-byte sum. */
    static String reply(String function, String statusAndContent) {
        // The length field counts the status and content bytes plus 2. Example: reply("10", "00")
        // gives body 000300, sum 0x10+0x00+0x03+0x00 = 0x13, and the frame EF01100003000013.
        String body = String.format("%04X", statusAndContent.length() / 2 + 2) + statusAndContent;
        // The function byte is summed but not placed in body, so the sum covers function through
        // content, the same bytes Convert.bytesSum(frame, 2, 2) would add.
        int sum = Integer.parseInt(function, 16);
        for (int i = 0; i < body.length(); i += 2) {
            sum += Integer.parseInt(body.substring(i, i + 2), 16);
        }
        return "EF01" + function + body + String.format("%04X", sum);
    }

    /** The answer to a lock-information request: lock code at bytes 11-18, clock after it. */
    private static String lockInfoReply() {
        // Status 00 plus 29 content bytes is 30 bytes, so the length field is 30 + 2 = 0x0020.
        return reply("80", "00" + "0182" + "0000000000000000000000" + LOCK_CODE + "2026121609300003");
    }

    private void connect() {
        connect(lock);
    }

    /** Connects, takes the activate and bind frames and answers the activation. */
    private void connect(BleDeviceStandIn device) {
        // The same two-chunk handshake is asserted on every connection, including the second
        // device in reconnectedBleBaseClearsTheLogOfTheNewLock.
        bleBase.bleConnect(device.getDevice(), RuntimeEnvironment.getApplication(), "key", "FFFF0A010101", "0001", false);
        device.completeConnection();
        assertEquals(Arrays.asList("EF0101000C02105623890111F243AF0317000000", "EF01200003010024000000000000000000000000"),
                device.takeChunks(2));
        // Answers the activation with status 00 under function 10.
        device.notify(reply("10", "00"));
    }

    @Test
    public void connectReportsSuccessAndSendsActivateAndBind() {
        connect();
        assertTrue(callBack.last("bleConnect").isRet());
        assertEquals("蓝牙连接成功", callBack.last("bleConnect").getMsg());
    }

    @Test
    public void connectWithNullDeviceOrParameterAnswersFalse() {
        // The null device is rejected first, with its own message; a null key then yields the
        // empty-parameter message.
        bleBase.bleConnect(null, RuntimeEnvironment.getApplication(), "key", "lock", "0001", false);
        assertEquals("bleDevice cannot be null", callBack.last("bleConnect").getMsg());
        bleBase.bleConnect(lock.getDevice(), RuntimeEnvironment.getApplication(), null, "lock", "0001", false);
        assertEquals("禁止连接的参数有空值", callBack.last("bleConnect").getMsg());
        assertFalse(callBack.last("bleConnect").isRet());
        // Neither rejected call opened a gatt on the device.
        assertTrue(shadowOf(lock.getDevice()).getBluetoothGatts().isEmpty());
    }

    @Test
    public void disconnectReportsTrueAndWithoutGattFalse() {
        // With no gatt yet, disConnect still calls back, with ret false.
        bleBase.disConnect();
        assertFalse(callBack.last("disConnect").isRet());
        assertEquals("gatt异常，蓝牙断开", callBack.last("disConnect").getMsg());

        connect();
        bleBase.disConnect();
        assertTrue(callBack.last("disConnect").isRet());
        assertEquals("蓝牙断开", callBack.last("disConnect").getMsg());
    }

    @Test
    public void disconnectEndsTheConnectionsSendTimerThread() throws Exception {
        // java.util.Timer threads are named with the prefix Timer-, so threads that are new since
        // this snapshot and carry that prefix are the ones connect started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        connect();
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        assertEquals(1, timers.size());
        bleBase.disConnect();
        // join waits at most 2 seconds and does not fail on expiry, so isAlive alone decides
        // whether disConnect ended the thread.
        timers.get(0).join(2000);
        assertFalse(timers.get(0).isAlive());
    }

    @Test
    public void linkDroppedByTheLockIsAFailedConnection() {
        connect();
        // A link lost from the device side reaches the app through the bleConnect callback, not
        // disConnect.
        lock.drop();
        assertFalse(callBack.last("bleConnect").isRet());
        assertEquals("蓝牙断开", callBack.last("bleConnect").getMsg());
    }

    @Test
    public void readsTheLockCode() {
        connect();
        bleBase.getLockCode();
        // Function 80, length 0x0004 and payload 82 01 give the checksum 0x80+0x04+0x82+0x01 =
        // 0x0107.
        assertEquals("EF01800004820101070000000000000000000000", lock.takeChunks(1).get(0));
        lock.notify(lockInfoReply());
        assertTrue(callBack.last("getLockCode").isRet());
        assertEquals(LOCK_CODE, callBack.last("getLockCode").getObj());
    }

    @Test
    public void readsTheLockClockAsDeviceInfo() throws Exception {
        connect();
        bleBase.getBleInfo();
        // getBleInfo writes the very same request as getLockCode, and the same reply answers
        // whichever was called, so getLockCode stays uncalled here.
        assertEquals("EF01800004820101070000000000000000000000", lock.takeChunks(1).get(0));
        lock.notify(lockInfoReply());
        ResultBean result = callBack.last("getBleInfo");
        assertTrue(result.isRet());
        BleInfoEntity info = (BleInfoEntity) result.getObj();
        // Parsed in the default time zone from the first 14 digits of the 16-digit clock field, as
        // Convert.timeTampToDate does.
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").parse("20261216093000"), info.getClock());
        assertNull(callBack.last("getLockCode"));
    }

    @Test
    public void initialisesTheLockCode() {
        connect();
        bleBase.initLockCode(LOCK_CODE);
        // A short frame goes out first, in its own chunk: function 80, length 0x0004, payload 81
        // FF, checksum 0x80+0x04+0x81+0xFF = 0x0204.
        assertEquals("EF0180000481FF02040000000000000000000000", lock.takeChunks(1).get(0));
        // 102 content bytes make a 109-byte frame: five full chunks and a padded one.
        List<String> frame = lock.takeChunks(6);
        assertTrue(String.join("", frame).startsWith("EF018000680101" + "00" + "FFFF0A010101" + "00000000" + LOCK_CODE));
        assertTrue(frame.get(5).endsWith("0000000000000000000000"));
        // Status 00 with content 0101 answers the long frame.
        lock.notify(reply("80", "00" + "0101"));
        assertTrue(callBack.last("initLockCode").isRet());
        assertEquals(LOCK_CODE, callBack.last("initLockCode").getObj());
    }

    @Test
    public void opensTheLockThenClearsItsLog() {
        connect();
        Date start = new Date();
        // The validity window is 3600000 ms, one hour after start.
        bleBase.openLock(LOCK_CODE, start, new Date(start.getTime() + 3600000));
        assertTrue(String.join("", lock.takeChunks(6)).startsWith("EF018000680101" + "00" + "FFFF0A010101" + "00000000" + LOCK_CODE));
        lock.notify(reply("80", "00" + "0101"));
        assertTrue(callBack.last("openLock").isRet());
        assertEquals("开门成功", callBack.last("openLock").getMsg());
        // A successful open is followed, without any further call, by one more frame. Its checksum
        // 0x021A is the sum of 01, 00, 0A and the eight payload bytes.
        assertEquals("EF0101000A020C0101FFFF0001021A0000000000", lock.takeChunks(1).get(0));
    }

    @Test
    public void reconnectedBleBaseClearsTheLogOfTheNewLock() {
        connect();
        // The same BleBase is disconnected and then connected to a second address.
        bleBase.disConnect();
        BleDeviceStandIn second = BleDeviceStandIn.hc08("HC-08", "00:11:22:33:44:56");
        connect(second);
        bleBase.openLock(LOCK_CODE, new Date(), new Date());
        second.takeChunks(6);
        second.notify(reply("80", "00" + "0101"));
        assertEquals("EF0101000A020C0101FFFF0001021A0000000000", second.takeChunks(1).get(0));
        // Nothing is left unread on the first device, so the follow-up frame went only to the new
        // one.
        assertEquals(0, lock.untaken());
    }

    @Test
    public void lockRefusingTheOpenReportsFailure() {
        connect();
        bleBase.openLock(LOCK_CODE, new Date(), new Date());
        lock.takeChunks(6);
        // Status 01 instead of 00 turns the same reply into a refusal.
        lock.notify(reply("80", "01" + "0101"));
        assertFalse(callBack.last("openLock").isRet());
        assertEquals("开门失败", callBack.last("openLock").getMsg());
    }

    @Test
    public void unsupportedCallsAnswerFalseThroughTheirOwnCallback() {
        // None of these calls has a connection. Each still answers at once under its own callback
        // name, in call order, and the null task arguments do not throw.
        bleBase.getKeyCode();
        bleBase.getLockState();
        bleBase.setBleClock(new Date());
        bleBase.initKey();
        bleBase.setTask(null, null, new Date(), new Date(), 0);
        bleBase.readLog();
        bleBase.removeLog();
        assertEquals(Arrays.asList("getKeyCode", "getLockState", "setBleClock", "initKey", "setTask", "readLog", "removeLog"),
                callBack.names);
        for (ResultBean result : callBack.results) {
            assertFalse(result.isRet());
        }
    }

    @Test
    public void callWithoutConnectionReportsCommunicationFailureAndRightAfterConnectingGoesOut() {
        // Without a gatt, the call is reported under bleConnect rather than getLockCode.
        bleBase.getLockCode();
        assertEquals(Arrays.asList("bleConnect"), callBack.names);
        assertEquals("蓝牙通信异常", callBack.last("bleConnect").getMsg());

        // Connecting, services not yet discovered: the call is refused, not sent.
        bleBase.bleConnect(lock.getDevice(), RuntimeEnvironment.getApplication(), "key", "FFFF0A010101", "0001", false);
        bleBase.initLockCode(LOCK_CODE);
        assertEquals(Arrays.asList("bleConnect", "bleConnect"), callBack.names);
        assertEquals("蓝牙通信异常", callBack.last("bleConnect").getMsg());

        // Connected, nothing received from the lock yet.
        lock.completeConnection();
        // The handshake chunks are taken but the activation is left unanswered, and the next
        // request still goes out.
        lock.takeChunks(2);
        bleBase.initLockCode(LOCK_CODE);
        assertEquals("EF0180000481FF02040000000000000000000000", lock.takeChunks(1).get(0));
    }

    @Test
    public void operationWithNoAnswerTimesOut() {
        connect();
        bleBase.getLockCode();
        // Nine seconds on the main looper lets the operation's timeout fire when no reply comes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(callBack.last("getLockCode").isRet());
        assertEquals("操作超时", callBack.last("getLockCode").getMsg());
    }

    @Test
    public void replySplitOverTwoNotificationsIsJoined() {
        connect();
        bleBase.getLockCode();
        String frame = lockInfoReply();
        // Forty hex digits are the first 20 bytes; a frame cut there gives no callback until the
        // rest arrives.
        lock.notify(frame.substring(0, 40));
        assertNull(callBack.last("getLockCode"));
        lock.notify(frame.substring(40));
        assertEquals(LOCK_CODE, callBack.last("getLockCode").getObj());
    }

    @Test
    public void replyWithBadChecksumOrTooShortALengthIsDropped() {
        connect();
        bleBase.getLockCode();
        String frame = lockInfoReply();
        // Only the last checksum byte is changed, so the frame is complete in length but its sum
        // no longer matches.
        lock.notify(frame.substring(0, frame.length() - 2) + "00");
        // Length 0x0001 is below 2, the smallest value any reply() frame carries.
        lock.notify("EF0180000100");
        assertNull(callBack.last("getLockCode"));
        // A good frame after the two dropped ones is still parsed, so neither of them left stale
        // bytes ahead of it.
        lock.notify(frame);
        assertEquals(LOCK_CODE, callBack.last("getLockCode").getObj());
    }
}
