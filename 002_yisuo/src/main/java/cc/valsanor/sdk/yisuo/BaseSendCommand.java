/*
 * Frames commands for a BLE lock module and sends them over GATT through a paced queue. write
 * packs a type and an int payload into a frame with packData and appends it to mMessageList; a
 * Timer started by startSendThread takes one frame off the head every 300 ms, and sendMessage cuts
 * it into 20-byte characteristic writes. The static BleType picks which service and characteristic
 * UUIDs the getters return, for every instance at once. enableotification must run first so
 * replies arrive, and bluetoothGatt must be set before the timer's first frame goes out.
 */
package cc.valsanor.sdk.yisuo;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import cc.valsanor.sdk.yisuo.utils.Convert;
import cc.valsanor.sdk.yisuo.utils.LogUtils;
import cc.valsanor.sdk.yisuo.utils.publicOperate;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Description:发送命令基类
 */
public class BaseSendCommand {

    public String getBleType() {
        return BleType;
    }

    //回调的定义
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static UUID HC_08_RX_SERVICE_UUID = UUID
            .fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID HC_08_RX_CHAR_UUID = UUID
            .fromString("0000ffe1-0000-1000-8000-00805f9b34fb");//写和交换共用特征
    public static final UUID HC_08_TX_CHAR_UUID = UUID
            .fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static UUID YUANZHOU_RX_SERVICE_UUID = UUID
            .fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID YUANZHOU_RX_CHAR_UUID = UUID
            .fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID YUANZHOU_TX_CHAR_UUID = UUID
            .fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    public static final String BLE_HC_08 = "hc-08";
    public static final String BLE_YUANZHOU = "远洲";
    //切换蓝牙
    public static String BleType = BLE_YUANZHOU;

    public BluetoothGatt bluetoothGatt;

    public BaseSendCommand(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    /**
     * 操作buletooth设备
     **/
    public UUID getRX_SERVICE_UUID() {
        // Any BleType other than the two known names falls back to the 远洲 UUIDs, as the other two
        // getters do.
        switch (getBleType()) {
            case BLE_YUANZHOU:
                return YUANZHOU_RX_SERVICE_UUID;
            case BLE_HC_08:
                return HC_08_RX_SERVICE_UUID;
            default:
                return YUANZHOU_RX_SERVICE_UUID;
        }
    }

    public UUID getRX_CHAR_UUID() {
        switch (getBleType()) {
            case BLE_YUANZHOU:
                return YUANZHOU_RX_CHAR_UUID;
            case BLE_HC_08:
                return HC_08_RX_CHAR_UUID;
            default:
                return YUANZHOU_RX_CHAR_UUID;
        }
    }

    public UUID getTX_CHAR_UUID() {
        switch (getBleType()) {
            case BLE_YUANZHOU:
                return YUANZHOU_TX_CHAR_UUID;
            case BLE_HC_08:
                return HC_08_TX_CHAR_UUID;
            default:
                return YUANZHOU_TX_CHAR_UUID;
        }
    }

    /**
     * 开启特征通知
     **/
    public void enableotification() {
        // Both lookups use the current BleType; a missing service or characteristic is only logged
        // and nothing is enabled, so no replies will arrive.
        BluetoothGattService RxService = bluetoothGatt.getService(getRX_SERVICE_UUID());
        if (RxService == null) {
            LogUtils.e( "Rx service not found!");
            return;
        }

        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(getTX_CHAR_UUID());
        if (TxChar == null) {
            LogUtils.e( "Tx charateristic not found!");
            return;
        }
        // The local flag only routes notifications inside Android; the CCCD write is what tells
        // the device to send them. BleBase starts the send queue from onDescriptorWrite.
        bluetoothGatt.setCharacteristicNotification(TxChar, true);
        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean tag = bluetoothGatt.writeDescriptor(descriptor);
        if (!tag) {
            LogUtils.e( "通知失败");
        }
    }

    /**
     * 写入指令
     **/
    private void writeCharacteristic(byte[] value) {

        // Runs on the send timer's thread, so this pause delays every chunk write and spaces
        // consecutive chunks of one frame at least 50 ms apart.
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        BluetoothGattService RxService = bluetoothGatt.getService(getRX_SERVICE_UUID());
        if (RxService == null) {
            LogUtils.e( "Rx service not found!");
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(getRX_CHAR_UUID());
        if (RxChar == null) {
            LogUtils.e( "Rx charateristic not found!");
            return;
        }
        RxChar.setValue(value);
        // A false return is only logged; the chunk is not retried and the frame still counts as
        // sent.
        boolean status = bluetoothGatt.writeCharacteristic(RxChar);
        if (!status) {
            LogUtils.e( "写入特征值失败");
        }
    }

    /**
     * 打包并加入集合
     **/

    public boolean write(int type, int[] srcData, int length) {
        int[] temp = packData(type, srcData, length);
        synchronized (mMessageList) {
            mMessageList.add(temp);
        }
        return true;
    }

    /**
     * Same as above with the whole array as payload; a null srcData throws here.
     */
    public boolean write(int type, int[] srcData) {
        int[] temp = packData(type, srcData, srcData.length);
        synchronized (mMessageList) {
            mMessageList.add(temp);
        }
        return true;
    }

    /**
     * Frame layout: 0xEF, version 0x01, the type byte, two length bytes holding payload length
     * plus 2, the payload bytes, then two checksum bytes. Each payload int keeps only its low 8
     * bits.
     */
    private int[] packData(int type, int[] content, int length) {
        int[] pack = new int[length + 7];//7个字节
        //帧起始标志
        pack[0] = 0xEF;
        //版本号
        pack[1] = 0x01;
        //指令定义
        pack[2] = (type & 0x000000FF);

        //数据长度处理
        pack[3] = ((length + 2) / 256) & 0x0000000F;
        // The high length byte keeps only its low 4 bits. For a 3-byte payload, length + 2 is 5,
        // giving bytes 0x00 and 0x05.
        pack[4] = (((length + 2) % 256) & 0x000000FF);

        // The checksum sums the low length byte, type as passed, the masked high length byte and
        // the unmasked payload ints; type 1 with payload 2, 3, 4 gives 5 + 1 + 0 + 9 = 15, written
        // as 0x00, 0x0F.
        int crc = pack[4] + type + pack[3] ;
        //数据参数处理
        for (int i = 0; i < length; i++) {
            pack[i + 5] = content[i] & 0x000000FF;
            crc += content[i];
        }
        // The checksum pair follows the payload, also when the payload is empty.
        pack[length + 5] = (crc / 256) & 0x000000FF;
        pack[length + 6] = (crc % 256) & 0x000000FF;

        return pack;
    }

    /**
     * 拼接 分包
     **/
    byte[] rev_str = null;
    CommdBleDataThread commdBleDataThread;

    /**
     * Splits the frame into 20-byte writes. The tail chunk is always sent as a full 20 bytes
     * padded with zeros. A 27-byte frame goes as 20 bytes, then 7 bytes plus 13 zeros. A frame of
     * exactly 40 bytes goes as its two chunks, with no tail.
     */
    private boolean sendMessage(int[] srcData, int SrcLen) {

        // Chunk size; each chunk becomes one characteristic write.
        int n = 20;//每次发送包的大小
        byte[] sendbufTemp = new byte[SrcLen];
        byte[] sendbuf = new byte[n];
        // Each int is narrowed to a byte, keeping its low 8 bits.
        for (int i = 0; i < SrcLen; i++)
            sendbufTemp[i] = (byte) srcData[i];

        //分包发送
        for (int j = 0; j < SrcLen / n; j++) {
            for (int i = 0; i < n; i++)
                sendbuf[i] = sendbufTemp[j * n + i];
            LogUtils.e( "发送:" + Convert.bytesToHexString(sendbuf));

            if (rev_str == null)
                rev_str = publicOperate.linkByteArray(new byte[]{}, sendbuf);
            else
                rev_str = publicOperate.linkByteArray(rev_str, sendbuf);

            if (sendbuf.length != 0)
                writeCharacteristic(sendbuf);
        }
        // A fresh zeroed buffer, so whatever follows the tail bytes stays zero in the padded final
        // write.
        sendbuf = new byte[n];
        //复制剩余长度
        for (int i = 0; i < SrcLen % n; i++)
            sendbuf[i] = sendbufTemp[(SrcLen / n) * n + i];

        if (rev_str != null)
            rev_str = publicOperate.linkByteArray(rev_str, sendbuf);
        rev_str = null;
        if (SrcLen % n != 0) {
            LogUtils.e( "发送:" + Convert.bytesToHexString(sendbuf));
            writeCharacteristic(sendbuf);
        }

        return true;
    }

    /**
     * 消息发送线程
     */
    private ArrayList<int[]> mMessageList = new ArrayList<>();
    /**
     * volatile so the timer created on the starter thread is seen by stopSendThread on any other
     * thread.
     */
    private volatile Timer mSendMessageTimer;

    private class CommdBleDataThread extends Thread {

        @Override
        public void run() {

            // The task runs on the Timer's own thread; a tick with an empty queue does nothing,
            // and each tick sends at most one frame.
            TimerTask mTimerTask = new TimerTask() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                public void run() {
                    // The head is taken off the list under its lock, so a write on another thread
                    // cannot lose a frame or make the wrong one go.
                    int[] mMessage;
                    synchronized (mMessageList) {
                        if (mMessageList.size() == 0) {
                            return;
                        }
                        mMessage = mMessageList.remove(0);
                    }
                    sendMessage(mMessage, mMessage.length);
                }
            };
            // Only the first start creates the timer: first tick 300 ms after start, then every
            // 300 ms. The thread itself ends right after scheduling.
            if (mSendMessageTimer == null) {
                mSendMessageTimer = new Timer();
                mSendMessageTimer.schedule(mTimerTask, 300, 300);
            }
        }
    }

    /**
     * 停止发送定时器：连接断开后这个连接的发送线程结束
     */
    public void stopSendThread() {
        // A cancelled Timer cannot be rescheduled and both fields stay set, so startSendThread on
        // this same instance does not resume sending; BleBase makes a new instance for each
        // connection whose services are discovered.
        if (mSendMessageTimer != null) {
            mSendMessageTimer.cancel();
        }
    }

    public void startSendThread() {
        // Guarded so repeated calls start only one thread.
        if (commdBleDataThread == null) {
            commdBleDataThread = new CommdBleDataThread();
            commdBleDataThread.start();
        }
    }

}
