/*
 * Queues framed command packets for a BLE serial module and writes them to the connected device
 * one at a time. Callers add packets with either write method, framing raw content through
 * packData or passing a ready frame. startSendThread starts a Timer that every 300 ms takes the
 * oldest packet and passes it to sendMessage, which cuts it into 20-byte characteristic writes.
 * Service and characteristic UUIDs are looked up on each use from the static BleType, which every
 * instance shares. enableotification turns on notifications for the TX characteristic, and
 * stopSendThread cancels the timer.
 */
package cc.valsanor.sdk.zje;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import cc.valsanor.sdk.zje.utils.CRC16;
import cc.valsanor.sdk.zje.utils.Convert;
import cc.valsanor.sdk.zje.utils.LogUtils;
import cc.valsanor.sdk.zje.utils.publicOperate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BaseSendCommand {
    /**
     * Standard Client Characteristic Configuration Descriptor; writing to it switches
     * notifications on at the peripheral.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    //HC-08
    public static UUID HC_08_RX_SERVICE_UUID=UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /**
     * For this module the RX and TX constants hold the same UUID, so writes and notifications both
     * use the one characteristic.
     */
    public static final UUID HC_08_RX_CHAR_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID HC_08_TX_CHAR_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    //远洲
    public static UUID YUANZHOU_RX_SERVICE_UUID=UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID YUANZHOU_RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID YUANZHOU_TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");


    public static final String BLE_HC_08="hc-08";
    public static final String BLE_YUANZHOU="远洲";
    /**
     * Static, so setBleType on any instance changes the UUIDs that every instance resolves.
     */
    public  static  String BleType=BLE_YUANZHOU;

    public String getBleType() {
        return BleType;
    }

    public void setBleType(String bleType) {
        BleType = bleType;
    }

    /**
     * Pending frames in FIFO order. Every access locks on the list itself because the timer thread
     * reads it while callers write to it.
     */
    private ArrayList<int[]> mMessageList = new ArrayList<>();
    private volatile Timer mSendMessageTimer;


    //清空指令列表
    public void clearMessage() {
        synchronized (mMessageList) {
            mMessageList.clear();
        }
    }

    private boolean isSubpackage;

    public boolean isSubpackage() {
        return isSubpackage;
    }

    public void setSubpackage(boolean subpackage) {
        isSubpackage = subpackage;
    }

    public BaseSendCommand(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;

    }

    /**
     * Any BleType other than the two known names falls back to the YUANZHOU UUIDs. The two getters
     * below do the same.
     */
    public UUID getRX_SERVICE_UUID() {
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
     * Sets local notification on the TX characteristic and also writes ENABLE_NOTIFICATION_VALUE
     * to its CCCD, because the device needs both before it sends notifications. A missing service
     * or characteristic is only logged.
     */
    public void enableotification() {
        //获得特征值的UUID
        BluetoothGattService RxService = bluetoothGatt.getService(getRX_SERVICE_UUID());
        if (RxService == null) {
            LogUtils.e("Rx service not found!");
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(getTX_CHAR_UUID());
        if (TxChar == null) {
            LogUtils.e("Tx charateristic not found!");
            return;
        }
        bluetoothGatt.setCharacteristicNotification(TxChar, true);
        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        //通知
        boolean tag = bluetoothGatt.writeDescriptor(descriptor);
        if (!tag) {
            LogUtils.e("通知失败");
        }

    }

    /**
     * The 50 ms sleep before each write spaces out the consecutive chunk writes from sendMessage.
     * The service is resolved again on every call, so a change of BleType takes effect on the next
     * chunk. A rejected write is only logged, and the chunk is not retried.
     */
    private void writeCharacteristic(byte[] value) {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        BluetoothGattService RxService = bluetoothGatt.getService(getRX_SERVICE_UUID());
        if (RxService == null) {
            LogUtils.e("Rx service not found!");
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(getRX_CHAR_UUID());
        if (RxChar == null) {
            LogUtils.e("Rx charateristic not found!");
            return;
        }
        RxChar.setValue(value);
        boolean status = bluetoothGatt.writeCharacteristic(RxChar);
        if (!status) {
            LogUtils.e("写入特征值失败");
        }
    }


    /**
     * 将cmd进行封包，生成完整的数据包
     **/
    public boolean write(int type, int[] srcData) {

        int[] temp = packData(type, srcData);
        synchronized (mMessageList) {
            mMessageList.add(temp);
        }

        return true;
    }

    public void clearMessageList() {
        if (mMessageList != null) {
            synchronized (mMessageList) {
                mMessageList.clear();
            }
        }
    }

    /**
     * 将已封好的数据包直接加入发送列表
     **/
    public boolean write(int[] srcData) {

        synchronized (mMessageList) {
            mMessageList.add(srcData);
        }

        return true;
    }


    /**
     * 字节转int
     **/
    private int[] byte2Int(byte[] btarr) {

        if (btarr.length % 4 != 0) {
            return null;
        }

        int[] intarr = new int[btarr.length / 4];
        int byte0, byte1, byte2, byte3;
        int j = 0;
        for (int i = 0; i < intarr.length; i++) {
            byte0 = btarr[j];
            byte1 = btarr[j + 1];
            byte2 = btarr[j + 2];
            byte3 = btarr[j + 3];

            // Java bytes are signed, so adding 256 maps -128..-1 to 128..255. For example, byte -1
            // becomes 255.
            if (byte0 < 0) {
                byte0 += 256;
            }

            if (byte1 < 0) {
                byte1 += 256;
            }

            if (byte2 < 0) {
                byte2 += 256;
            }

            if (byte3 < 0) {
                byte3 += 256;
            }

            intarr[i] = (byte0 << 24) + (byte1 << 16) + (byte2 << 8) + (byte3 << 0);
            j += 4;
        }

        return intarr;
    }


    /**
     * The frame is 0xFE, type, length high byte, length low byte, content, CRC high, CRC low. The
     * CRC covers type through content only. For example, 300 content values give length bytes 1
     * and 44.
     */
    public int[] packData(int type, int[] content) {

        int crc = 0;
        int pack[];
        pack = new int[3];
        pack[0] = type & 0xff;
        pack[1] = (content.length / 256) & 0xff;
        pack[2] = (content.length % 256) & 0xff;
        pack = publicOperate.linkIntArray(pack, content);
        crc = CRC16.GeneralCRCFun(pack, pack.length);
        pack = publicOperate.linkIntArray(new int[]{0xFE}, pack, new int[]{(crc / 256) & 0xff, (crc % 256) & 0xff});
        // When subpackaging is on and the frame exceeds 20 values, the leading 0xFE is dropped and
        // the rest is cut into 19-value pieces. Each piece gets a one-value header: sequence
        // numbers 1, 2, ... for every piece except the last, which gets 0xFE. A 26-value frame
        // leaves 25 values, which makes 2 pieces: [1 + 19 values] and [0xFE + 6 values + 13
        // zeros].
        if (isSubpackage&&pack.length>20) {
            int length = removeCu(pack).length % 19 > 0 ? removeCu(pack).length / 19 + 1 : removeCu(pack).length / 19;
            int i, j;
            int[] packTemp = {};
            for (i = 0, j = 1; i < length; i++) {
                if (i == length - 1) {
                    // copyOfRange pads past the source end with zeros, so every piece is exactly
                    // 20 values. sendMessage then sends each piece as one write.
                    packTemp = publicOperate.linkIntArray(packTemp, new int[]{0xFE}, Arrays.copyOfRange(removeCu(pack), i * 19, (i + 1) * 19));
                } else {
                    //非末包以包序号开头
                    packTemp = publicOperate.linkIntArray(packTemp, new int[]{j++}, Arrays.copyOfRange(removeCu(pack), i * 19, (i + 1) * 19));

                }
            }
            return packTemp;
        } else {
            return pack;
        }


    }


    /**
     * 去掉数组的第一个元素
     *
     * @param coun
     * @return
     */
    public static int[] removeCu(int[] coun) {
        ArrayList lst = new ArrayList();
        for (int i = 0; i < coun.length; i++) {
            if (i != 0) {
                lst.add(coun[i]);
            }
        }

        int[] rs = new int[lst != null ? lst.size() : 0];

        for (int j = 0; j < rs.length; j++) {
            rs[j] = Integer.parseInt(lst.get(j).toString());
        }


        return rs;
    }


    /**
     * 发送数据线程
     */

    public BluetoothGatt bluetoothGatt;

    CommdBleDataThread commdBleDataThread;

    /**
     * 停止发送定时器：连接断开后这个连接的发送线程结束
     */
    public void stopSendThread() {
        if (mSendMessageTimer != null) {
            mSendMessageTimer.cancel();
        }
    }

    /**
     * Starts the thread only once per object. The thread itself only creates and schedules the
     * Timer and then ends, and the sending runs on the Timer's own thread.
     */
    public void startSendThread() {
        if (commdBleDataThread == null) {
            commdBleDataThread = new CommdBleDataThread();
            commdBleDataThread.start();
        }
    }

    private class CommdBleDataThread extends Thread {


        @Override
        public void run() {

            //间隔300ms检测是否有指令需要发送
            TimerTask mTimerTask = new TimerTask() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                public void run() {
                    // Only one queued message is sent per 300 ms tick. It is taken off the list
                    // under the list's lock, so a clear and a new write on another thread cannot
                    // make an unsent message go missing.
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

            // First run after 300 ms, then every 300 ms. An existing timer is kept, so no second
            // timer is scheduled.
            if (mSendMessageTimer == null) {
                mSendMessageTimer = new Timer();
                mSendMessageTimer.schedule(mTimerTask, 300, 300);
            }
        }
    }


    /**
     * Collects the chunks of the current sendMessage call. It is set back to null before that call
     * returns, so nothing carries into the next call.
     */
    byte[] rev_str = null;

    //按20字节分段写入特征值
    public boolean sendMessage(int[] srcData, int srcLen) {


        byte[] sendbuftemp = new byte[srcLen];
        byte[] sendbuf = new byte[20];
        for (int i = 0; i < srcLen; i++) {
            sendbuftemp[i] = (byte) srcData[i];
        }

        // Data goes out in 20-byte writes. The tail write below sends the srcLen % 20 bytes left
        // in a full 20-byte buffer, the rest zero; a frame of whole chunks has no tail.
        for (int i = 0; i < srcLen / 20; i++) {
            for (int j = 0; j < 20; j++) {
                sendbuf[j] = sendbuftemp[i * 20 + j];
            }
            LogUtils.e("发送:" + Convert.bytesToHexString(sendbuf));
            if (rev_str == null) {
                rev_str = publicOperate.linkByteArray(new byte[]{}, sendbuf);
            } else {
                rev_str = publicOperate.linkByteArray(rev_str, sendbuf);
            }

            if (sendbuf.length != 0) {
                writeCharacteristic(sendbuf);
            }


        }
        sendbuf = new byte[20];
        for (int i = 0; i < srcLen % 20; i++) {
            sendbuf[i] = sendbuftemp[(srcLen / 20) * 20 + i];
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


}
