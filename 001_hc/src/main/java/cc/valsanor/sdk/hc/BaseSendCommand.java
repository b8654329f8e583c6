/*
 * Frames commands, queues them and writes them to a BLE module over GATT in 20-byte chunks. write
 * packs each command with packData into a frame made of a header, type, length, content and
 * checksum. It appends the frame to a list that is shared under the list's own lock. A Timer
 * started by startSendThread takes one frame per 300 ms tick, and sendMessage splits it into
 * chunks for writeCharacteristic. Service and characteristic UUIDs follow the static BleType, so
 * every instance uses the same module type. BleBase starts the timer only after the CCCD
 * descriptor write issued by enableotification completes.
 */
package cc.valsanor.sdk.hc;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.RequiresApi;

import cc.valsanor.sdk.hc.utils.Convert;
import cc.valsanor.sdk.hc.utils.LogUtils;
import cc.valsanor.sdk.hc.utils.publicOperate;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 数据发送类
 */

public class BaseSendCommand {

    /**
     * Drops every frame still queued; a frame that a tick has already taken off the list is still
     * sent.
     */
    public void clearMessage() {
        synchronized (mMessageList) {
            mMessageList.clear();
        }
    }

    /**
     * 蓝牙数据读写操作类
     */
    public BluetoothGatt bluetoothGatt;

    /**
     * 所有notify的数据都需要通过这个特征来开启通知
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    //HC-08的UUID
    public static UUID HC_08_RX_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /**
     * For HC-08 the write and notify characteristics share one UUID, so commands and replies use
     * the same characteristic.
     */
    public static final UUID HC_08_RX_CHAR_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID HC_08_TX_CHAR_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    //远洲的UUID
    public static UUID YUANZHOU_RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * For the YUANZHOU module, commands are written to this characteristic and replies are
     * notified on the next one.
     */
    public static final UUID YUANZHOU_RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID YUANZHOU_TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    //两个蓝牙类型
    public static final String BLE_HC_08 = "hc-08";
    public static final String BLE_YUANZHOU = "远洲";
    //默认是hc-08的类型
    public static String BleType = BLE_HC_08;


    /**
     * Reads the static BleType, so the module type is process-wide, not per instance; a change
     * affects the next UUID lookup of every sender.
     */
    public String getBleType() {
        return BleType;
    }

    public BaseSendCommand(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }


    /**
     * Picks the service UUID for the current BleType; any string other than the two known types
     * falls back to the YUANZHOU UUID, as do the two characteristic getters below.
     */
    public UUID getRX_SERVICE_UUID() {
        switch (getBleType()) {
            case BLE_YUANZHOU:
                return YUANZHOU_RX_SERVICE_UUID;
            case BLE_HC_08:
                return HC_08_RX_SERVICE_UUID;

        }
        return YUANZHOU_RX_SERVICE_UUID;
    }

    public UUID getRX_CHAR_UUID() {
        switch (getBleType()) {
            case BLE_YUANZHOU:
                return YUANZHOU_RX_CHAR_UUID;
            case BLE_HC_08:
                return HC_08_RX_CHAR_UUID;

        }
        return YUANZHOU_RX_CHAR_UUID;
    }

    public UUID getTX_CHAR_UUID() {
        switch (getBleType()) {
            case BLE_YUANZHOU:
                return YUANZHOU_TX_CHAR_UUID;
            case BLE_HC_08:
                return HC_08_TX_CHAR_UUID;

        }
        return YUANZHOU_TX_CHAR_UUID;
    }


    /**
     * Turns on notifications in two steps: the local flag via setCharacteristicNotification, then
     * a write of ENABLE_NOTIFICATION_VALUE to the CCCD descriptor so the module starts sending. A
     * missing service or characteristic only logs and returns, so no descriptor write is issued.
     */
    public void enableotification() {

        //根据服务的UUID拿到服务
        BluetoothGattService RxService = bluetoothGatt.getService(getRX_SERVICE_UUID());
        if (RxService == null) {
            LogUtils.e("Rx service not found!");
            return;
        }
        //5按照特征值的UUID拿到特征值
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(getTX_CHAR_UUID());
        if (TxChar == null) {
            LogUtils.e("Tx charateristic not found!");
            return;
        }
        //6开启数据通知
        bluetoothGatt.setCharacteristicNotification(TxChar, true);
        //7.发送开启标示
        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        try {
            // Blocks the calling thread for 100 ms before the descriptor write; an interrupt only
            // prints and carries on.
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        //8发送通知
        boolean tag = bluetoothGatt.writeDescriptor(descriptor);
        // false means the write was not started; it is only logged, with no retry.
        if (!tag) {
            LogUtils.e("通知失败");
        }
    }


    /**
     * 蓝牙数据写入操作
     *
     * @param value
     */
    private void writeCharacteristic(byte[] value) {
        //执行写入前睡眠50毫秒
        try {
            // Every chunk waits 50 ms first, so a frame of n chunks holds the Timer thread for at
            // least n × 50 ms. Timer runs one task at a time, so long frames push later ticks
            // back.
            Thread.sleep(50L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        //根据服务的UUID拿到服务
        BluetoothGattService RxService = bluetoothGatt.getService(getRX_SERVICE_UUID());
        // The service and characteristic are looked up again for every chunk, so a change of
        // BleType takes effect on the next chunk.
        if (RxService == null) {
            LogUtils.e("Rx service not found!");
            return;
        }
        //5按照特征值的UUID拿到特征值
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(getRX_CHAR_UUID());
        if (RxChar == null) {
            LogUtils.e("Rx charateristic not found!");
            return;
        }

        // A failed write is logged and the chunk is not resent; the remaining chunks of the frame
        // are still written.
        RxChar.setValue(value);
        boolean status = bluetoothGatt.writeCharacteristic(RxChar);
        if (!status) {
            LogUtils.e("写入特征值失败");
        }
    }


    //消息集合
    private ArrayList<int[]> mMessageList = new ArrayList<int[]>();
    /**
     * @param type    类型
     * @param srcData 源码
     * @param length  长度
     * @return true
     */
    public boolean write(int type, int[] srcData, int length) {
        //1.组装成需要发送的数据
        final int[] temp = packData(type, srcData, length);
        //2.将数据加入集合
        synchronized (mMessageList) {
            // Appends at the tail while the timer removes from the head, so frames go out in the
            // order write was called; true is returned whether or not anything is ever sent.
            mMessageList.add(temp);
        }
        return true;
    }

    /**
     * Frames all of srcData, while the three-argument form frames only its first length values.
     */
    public boolean write(int type, int[] srcData) {
        //1.组装成需要发送的数据
        final int[] temp = packData(type, srcData, srcData.length);
        //2.将数据加入集合
        synchronized (mMessageList) {
            mMessageList.add(temp);
        }
        return true;
    }

    /**
     * 组装数据
     *
     * @param type    类型
     * @param content 源码
     * @param length  长度
     * @return
     */
    private int[] packData(int type, int[] content, int length) {
        int crc;
        // Frame of length+7 values: 0xEF 0x01, type, a two-byte length equal to content length + 2
        // (counting the checksum bytes, high byte masked to 4 bits), the content, then a two-byte
        // checksum.
        int packTemp[] = new int[length + 7];
        packTemp[0] = 0xef;
        packTemp[1] = 0x01;
        packTemp[2] = type & 0xff;
        packTemp[3] = ((length + 2) / 256) & 0x0f;
        packTemp[4] = ((length + 2) % 256) & 0xff;
        // The checksum is the plain sum of both length bytes, the type and the content values.
        // Example: getLockInfoCmd {0x82, 0x01} as type 128 gives length bytes 00 04 and a sum of
        // 4+128+0+130+1 = 263, so the frame is EF 01 80 00 04 82 01 01 07.
        crc = packTemp[4] + type + packTemp[3];
        for (int i = 0; i < length; i++) {
            // Each content value keeps only its low byte in the frame, but the sum uses the value
            // as passed.
            packTemp[i + 5] = (content[i]) & 0xff;
            // 计算校验码
            crc += content[i];
        }
        // The checksum follows the content, also when the content is empty.
        packTemp[length + 5] = (crc / 256) & 0xff;
        packTemp[length + 6] = (crc % 256) & 0xff;
        return packTemp;
    }


    byte[] rev_str = null;

    /**
     * 发送数据函数
     * srcData 要发送的数据源
     * srcLen 要发送数据源的长度
     */
    private boolean sendMessage(int[] srcData, int srcLen) {
        byte[] sendbuftemp = new byte[srcLen];
        byte[] sendbuf = new byte[20];
        int i, j;
        //数据转换
        for (i = 0; i < srcLen; i++) {
            // Each int is narrowed to its low byte.
            sendbuftemp[i] = (byte) srcData[i];
        }

        // 发送数据量大于20时,20个字节一次上传
        for (i = 0; i < (srcLen / 20); i++) {
            for (j = 0; j < 20; j++) {
                sendbuf[j] = sendbuftemp[i * 20 + j];
            }
            LogUtils.e("发送:" + Convert.bytesToHexString(sendbuf));
            if (rev_str == null) {
                rev_str = publicOperate.linkByteArray(new byte[0], sendbuf);
            } else {
                rev_str = publicOperate.linkByteArray(rev_str, sendbuf);
            }
            if (sendbuf.length != 0) {
                //向特征值写入数据
                writeCharacteristic(sendbuf);
            }
        }
        // The remainder goes out in a fresh 20-byte buffer, zero-padded after srcLen % 20 bytes.
        // Example: a 45-byte frame is sent as two full chunks, then 5 bytes followed by 15 zeros.
        // A frame of a whole number of chunks has no remainder, and nothing more is written.
        sendbuf = new byte[20];
        for (i = 0; i < srcLen % 20; i++) {
            sendbuf[i] = sendbuftemp[(srcLen / 20 * 20) + i];
        }
        if (rev_str != null) {
            rev_str = publicOperate.linkByteArray(rev_str, sendbuf);
        }

        rev_str = null;
        if (srcLen % 20 != 0) {
            LogUtils.e("发送:" + Convert.bytesToHexString(sendbuf));
            writeCharacteristic(sendbuf);
        }

        return true;
    }

    /**
     * volatile so that stopSendThread, running on another thread, sees the timer created on the
     * send-start thread.
     */
    private volatile Timer mSendMessageTimer;

    CommdBleDataThread commdBleDataThread;

    /**
     * 停止发送定时器：连接断开后这个连接的发送线程结束，未发送的帧不再发送
     */
    public void stopSendThread() {
        if (mSendMessageTimer != null) {
            // cancel lets a tick that is already running finish and schedules no further ticks.
            mSendMessageTimer.cancel();
        }
    }

    /**
     * CommdBleDataThread only creates and schedules the Timer and then ends; the sending itself
     * runs on the Timer's own thread.
     */
    public void startSendThread() {
        if (commdBleDataThread == null) {
            commdBleDataThread = new CommdBleDataThread();
        }
        commdBleDataThread.start();

    }

    private class CommdBleDataThread extends Thread {
        @Override
        public void run() {
            //创建一个定时器
            TimerTask mTimerTask = new TimerTask() {
                @Override
                @RequiresApi(api = 18)
                public void run() {
                    // Each tick sends at most one frame, oldest first, whether or not the writes
                    // succeed. It is taken off the list under the list's lock, so a write or
                    // clearMessage on another thread cannot lose or drop a frame not yet sent.
                    int[] mMessage;
                    synchronized (mMessageList) {
                        if (mMessageList.size() == 0) {
                            return;
                        }
                        //取出并移除第一个命令
                        mMessage = mMessageList.remove(0);
                    }
                    sendMessage(mMessage, mMessage.length);

                }
            };
            // At most one timer per sender: if one exists, the new TimerTask is not scheduled.
            if (mSendMessageTimer == null) {
                mSendMessageTimer = new Timer();
                mSendMessageTimer.schedule(mTimerTask, 300, 300);//每隔300毫秒发送队列中的一条消息
            }
        }
    }
}
