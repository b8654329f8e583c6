package cc.valsanor.sdk.zje;

import static cc.valsanor.sdk.zje.Frames.chunk;
import static cc.valsanor.sdk.zje.Frames.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cc.valsanor.blesdk.RecordingCallBack;
import cc.valsanor.blesdk.bean.BleInfoEntity;
import cc.valsanor.blesdk.bean.Door;
import cc.valsanor.blesdk.bean.DoorSensor;
import cc.valsanor.blesdk.bean.LockStateEntity;
import cc.valsanor.blesdk.bean.LogEntity;
import cc.valsanor.blesdk.bean.LogType;
import cc.valsanor.blesdk.bean.SpringBolt;
import cc.valsanor.stubs.BleDeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The ZJE module on a lock, as an app uses it: BleBase against the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BleBaseLockTest {

    static final String SECRET_KEY = "00CF3BA3E3CC6CC2887CA4115725F521";
    /**
     * The only chunk expected once the link is up: 12 content bytes plus FE, command, length and
     * CRC make 18 bytes, which chunk pads with zeros to 20.
     */
    static final String HANDSHAKE = chunk(frame("11", "001122334455667788990011"));
    private static final String LOCK_ID = "0102030405060708";
    /**
     * Device number inside REGISTRATION, and the result reported by getLockCode and initLockCode.
     * REGISTRATION's content is 19 bytes (result 1, this 8, clock 7, version 2, battery 1), so the
     * whole frame is 25 bytes, or 50 hex digits.
     */
    private static final String LOCK_CODE = "1122334455667788";
    /** Registration: result, device number, clock, version, battery. */
    private static final String REGISTRATION = frame("14", "00" + LOCK_CODE + "20261216093000" + "0102" + "5A");

    private final RecordingCallBack callBack = new RecordingCallBack();
    private final BleBase bleBase = new BleBase(callBack);
    private final BleDeviceStandIn lock = BleDeviceStandIn.hc08("ZJEL-12", "00:11:22:33:44:77");

    private void connect() {
        connect(lock);
    }

    /**
     * The order is fixed: completeConnection needs the connectGatt that bleConnect starts,
     * takeChunks waits for the handshake write, and only the lock's 00 answer produces the
     * bleConnect callback. The false argument marks the device as a lock rather than a key.
     */
    private void connect(BleDeviceStandIn device) {
        bleBase.bleConnect(device.getDevice(), RuntimeEnvironment.getApplication(), SECRET_KEY, "FFFF0A010101", "0001", false);
        device.completeConnection();
        assertEquals(HANDSHAKE, device.takeChunks(1).get(0));
        device.notify(frame("11", "00" + LOCK_ID));
    }

    /**
     * Log answer to command 16: result 00, a two-byte number, the clock, lockId, user 0001 and one
     * outcome byte. The tests expect outcome 00 to read as success and 01 as failure.
     */
    private static String log(String number, String lockId, String outcome) {
        return frame("16", "00" + number + "20261216093000" + lockId + "0001" + outcome);
    }

    @Test
    public void handshakeAnswerReportsConnectedAndDisconnectReportsTrue() {
        connect();
        assertEquals(Arrays.asList("bleConnect"), callBack.names);
        assertTrue(callBack.last("bleConnect").isRet());
        assertEquals("蓝牙连接成功", callBack.last("bleConnect").getMsg());
        bleBase.disConnect();
        assertTrue(callBack.last("disConnect").isRet());
        assertTrue(shadowOf(shadowOf(lock.getDevice()).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void deviceWithoutAKnownServiceIsDroppedAsAFailedConnect() {
        UUID other = UUID.fromString("0000abcd-0000-1000-8000-00805f9b34fb");
        BleDeviceStandIn unknown = new BleDeviceStandIn("ZJEL-12", "00:11:22:33:44:78", other, other, other);
        bleBase.bleConnect(unknown.getDevice(), RuntimeEnvironment.getApplication(), SECRET_KEY, "FFFF0A010101", "0001", false);
        unknown.completeConnection();
        assertEquals(Arrays.asList("bleConnect"), callBack.names);
        assertFalse(callBack.last("bleConnect").isRet());
    }

    /**
     * A name of just ZJ still connects, so nothing after those two letters is required.
     */
    @Test
    public void deviceNameWithoutTheManufacturerDigitsStillConnects() {
        connect(BleDeviceStandIn.hc08("ZJ", "00:11:22:33:44:7A"));
        assertTrue(callBack.last("bleConnect").isRet());
    }

    /**
     * Command 14 with empty content is a 6-byte frame padded to one chunk; the registration answer
     * yields its device number as obj.
     */
    @Test
    public void readsTheLockCode() {
        connect();
        bleBase.getLockCode();
        assertEquals(chunk(frame("14", "")), lock.takeChunks(1).get(0));
        lock.notify(REGISTRATION);
        assertTrue(callBack.last("getLockCode").isRet());
        assertEquals(LOCK_CODE, callBack.last("getLockCode").getObj());
    }

    @Test
    public void readsDeviceInfoFromARegistrationSplitOverTwoNotifications() throws Exception {
        connect();
        bleBase.getBleInfo();
        assertEquals(chunk(frame("14", "")), lock.takeChunks(1).get(0));
        // The first 40 hex digits are 20 of the 25 bytes, so the frame is incomplete and no answer
        // may come yet; the remaining 5 bytes complete it.
        lock.notify(REGISTRATION.substring(0, 40));
        assertNull(callBack.last("getBleInfo"));
        lock.notify(REGISTRATION.substring(40));
        BleInfoEntity info = (BleInfoEntity) callBack.last("getBleInfo").getObj();
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").parse("20261216093000"), info.getClock());
        assertEquals("0102", info.getFirmwareVersion());
        assertEquals(90, info.getBatteryPower());
        // getBleInfo and getLockCode both send command 14, yet the answer goes only to the call
        // that asked.
        assertNull(callBack.last("getLockCode"));
    }

    @Test
    public void readsTheLockState() {
        connect();
        bleBase.getLockState();
        assertEquals(chunk(frame("13", "")), lock.takeChunks(1).get(0));
        // After result 00 come door byte 03, bolt byte 00 and sensor byte 01; each equals the
        // declaration position of the expected enum constant.
        lock.notify(frame("13", "00" + "03" + "00" + "01"));
        LockStateEntity state = (LockStateEntity) callBack.last("getLockState").getObj();
        assertEquals(Door.OPEN, state.getDoorStat());
        assertEquals(SpringBolt.POPUP, state.getSpringBoltStat());
        assertEquals(DoorSensor.OFF, state.getDoorSensorStat());
    }

    @Test
    public void setsTheClock() throws Exception {
        connect();
        // The date's yyyyMMddHHmmss digits are written as-is as the 7 content bytes.
        bleBase.setBleClock(new SimpleDateFormat("yyyyMMddHHmmss").parse("20261216093005"));
        assertEquals(chunk(frame("22", "20261216093005")), lock.takeChunks(1).get(0));
        lock.notify(frame("22", "00"));
        assertTrue(callBack.last("setBleClock").isRet());
    }

    @Test
    public void initialisesTheLockCode() {
        connect();
        bleBase.initLockCode(LOCK_CODE);
        assertEquals(chunk(frame("24", LOCK_CODE)), lock.takeChunks(1).get(0));
        lock.notify(frame("24", "00"));
        assertTrue(callBack.last("initLockCode").isRet());
        assertEquals(LOCK_CODE, callBack.last("initLockCode").getObj());
    }

    @Test
    public void opensTheLockAndReportsARefusal() {
        connect();
        // The written content is 01 whatever code is passed here, and null dates are accepted. An
        // answer of 00 gives success, and 01 gives a refusal with ret false.
        bleBase.openLock(LOCK_CODE, null, null);
        assertEquals(chunk(frame("20", "01")), lock.takeChunks(1).get(0));
        lock.notify(frame("20", "00"));
        assertEquals("开门成功", callBack.last("openLock").getMsg());
        bleBase.openLock(LOCK_CODE, null, null);
        lock.notify(frame("20", "01"));
        assertFalse(callBack.last("openLock").isRet());
    }

    @Test
    public void readsEachLogInTurnUntilTheEndMarker() {
        connect();
        bleBase.readLog();
        // Each request's content counts up by one per log received (000000, 000001, 000002), and
        // every log is acknowledged with 16 00 before the next request. The list is reported only
        // on the 00FFFF end marker.
        assertEquals(chunk(frame("16", "000000")), lock.takeChunks(1).get(0));
        lock.notify(log("0000", LOCK_CODE, "00"));
        assertEquals(Arrays.asList(chunk(frame("16", "00")), chunk(frame("16", "000001"))), lock.takeChunks(2));
        lock.notify(log("0001", "8877665544332211", "01"));
        assertEquals(Arrays.asList(chunk(frame("16", "00")), chunk(frame("16", "000002"))), lock.takeChunks(2));
        assertNull(callBack.last("readLog"));
        lock.notify(frame("16", "00FFFF"));

        assertTrue(callBack.last("readLog").isRet());
        List<?> logs = (List<?>) callBack.last("readLog").getObj();
        assertEquals(2, logs.size());
        LogEntity first = (LogEntity) logs.get(0);
        assertEquals(LOCK_CODE, first.getLockId());
        assertEquals("0001", first.getUserId());
        assertEquals(LogType.LOCK, first.getLogType());
        assertTrue(first.isSuccess());
        assertFalse(((LogEntity) logs.get(1)).isSuccess());
    }

    /**
     * After a disconnect and a new connect, requests go to the second device, the count restarts
     * at 000000, and the first lock gets no further writes.
     */
    @Test
    public void reconnectedBleBaseReadsTheLogsOfTheNewLock() {
        connect();
        bleBase.disConnect();
        BleDeviceStandIn second = BleDeviceStandIn.hc08("ZJEL-12", "00:11:22:33:44:79");
        connect(second);
        bleBase.readLog();
        assertEquals(chunk(frame("16", "000000")), second.takeChunks(1).get(0));
        second.notify(log("0000", LOCK_CODE, "00"));
        second.notify(log("0001", LOCK_CODE, "00"));
        second.notify(frame("16", "00FFFF"));
        assertEquals(2, ((List<?>) callBack.last("readLog").getObj()).size());
        // All three answers arrive before any chunk is taken, so takeChunks then sees the
        // acknowledgements and requests in write order.
        assertEquals(Arrays.asList(chunk(frame("16", "00")), chunk(frame("16", "000001")), chunk(frame("16", "00")),
                chunk(frame("16", "000002"))), second.takeChunks(4));
        assertEquals(0, lock.untaken());
    }

    /**
     * An end marker with no logs before it counts as failure.
     */
    @Test
    public void emptyLogReadReportsFalse() {
        connect();
        bleBase.readLog();
        lock.notify(frame("16", "00FFFF"));
        assertFalse(callBack.last("readLog").isRet());
    }

    @Test
    public void logReadThatTimesOutReportsTheLogsReadSoFar() {
        connect();
        bleBase.readLog();
        lock.notify(log("0000", LOCK_CODE, "00"));
        // 31 s of looper time passes the log-read timeout, and the result keeps the one log
        // already read. The acknowledgement and next request written after that log stay untaken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("日志获取超时", callBack.last("readLog").getMsg());
        assertEquals(1, ((List<?>) callBack.last("readLog").getObj()).size());
    }

    @Test
    public void removeLogIsRefusedAndAnUnansweredCallTimesOut() {
        connect();
        bleBase.removeLog();
        // removeLog is answered at once with ret false, before any lock answer.
        assertFalse(callBack.last("removeLog").isRet());
        bleBase.getLockCode();
        // Six seconds of looper time without an answer ends a plain call with 操作超时.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("操作超时", callBack.last("getLockCode").getMsg());
    }

    @Test
    public void unansweredOpenLockTimesOutThroughItsOwnCallback() {
        connect();
        bleBase.openLock(LOCK_CODE, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("操作超时", callBack.last("openLock").getMsg());
        // The timeout reaches openLockCallBack only; no other callback follows bleConnect.
        assertEquals(Arrays.asList("bleConnect", "openLock"), callBack.names);
    }

    @Test
    public void initLockCodeTimeoutDoesNotEndALogRead() {
        connect();
        bleBase.initLockCode(LOCK_CODE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("操作超时", callBack.last("initLockCode").getMsg());
        // An ordinary call's timeout must not be reported as the end of a log read.
        assertNull(callBack.last("readLog"));
    }

    @Test
    public void frameWithAWrongCrcIsDropped() {
        connect();
        bleBase.getLockCode();
        // The last 4 hex digits are the CRC; with them replaced by 0000, BleBase must ignore the
        // frame and keep waiting for a good one.
        lock.notify(REGISTRATION.substring(0, REGISTRATION.length() - 4) + "0000");
        assertNull(callBack.last("getLockCode"));
        lock.notify(REGISTRATION);
        assertEquals(LOCK_CODE, callBack.last("getLockCode").getObj());
    }
}
