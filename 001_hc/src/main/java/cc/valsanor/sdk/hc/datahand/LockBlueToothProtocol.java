/*
 * Splits a raw frame into its fields and maps the payload to an action label and a result object.
 * ParseSmartKey checks the frame: too short or incomplete gives -1, a bad status or content slice
 * gives -3, and a checksum mismatch gives -2. Only a status-0 frame should then go to
 * ParseReturnDetail. That method handles function code 0x80 and sets what and contentOb from the
 * command byte.
 */
package cc.valsanor.sdk.hc.datahand;

import android.util.Log;

import cc.valsanor.blesdk.bean.BleInfoEntity;
import cc.valsanor.sdk.hc.MethodName;
import cc.valsanor.sdk.hc.utils.Convert;

import java.util.Arrays;

public class LockBlueToothProtocol {
	public static final String RTN_80_GET_LOCK_INFO = "读取信息";// 获取锁的信息
	public static final String RTN_80_GET_LOCK_CODE = "读取锁具编码";// 获取锁的编码
	public static final String RTN_80_RESET_LOCK = "重置锁";// 重置锁
	public static final String RTN_80_ISSUED_OPEN_LOCK = "下发开锁指令"; // 开门

	public static final String RTN_01_GET_KEY_ID = "读取ID";
	public static String FOldInformation;//以前的信息
	public static String FNewInformation;//最新的信息
	public static String FStarttime;//开始时间
	public static String FEndtime;//结束时间

	/**
	 * 获取构造体对象
	 * 
	 * @param ARtnData
	 * @return
	 */
	public static BleReturn ParseSmartKey(byte[] ARtnData) {
		BleReturn bleReturn = new BleReturn();
		bleReturn.returnBytes = ARtnData;
		bleReturn.resStatus = 0;
		int ILen = bleReturn.returnBytes.length;

		// Fewer than 5 bytes means the two length bytes have not arrived yet.
		if (ILen < 5) {
			bleReturn.resStatus = -1;
			return bleReturn;
		}

		// 获取返回的功能码
		bleReturn.functionCode = bleReturn.returnBytes[2];

		// 获取数据长度,2个字节
		bleReturn.length = Arrays.copyOfRange(bleReturn.returnBytes, 3, 5);

		if (!bleReturn.isLength()) {
			bleReturn.resStatus = -1;
			return bleReturn;
		}
		// A length of 0 leaves no byte 5, and lengths 1 or 2 make the content range end before it
		// starts. Both throw, so the frame gets -3. With length 3 (8 bytes), content is empty.
		try {
			bleReturn.status = bleReturn.returnBytes[5];

			// 获取详细数据内容内
			bleReturn.content = Arrays.copyOfRange(bleReturn.returnBytes, 6,
					bleReturn.returnBytes.length - 2);
		} catch (Exception e) {
			bleReturn.resStatus = -3;
			return bleReturn;
		}

		// 获取校验和,2个字节
		bleReturn.checksum = Arrays.copyOfRange(bleReturn.returnBytes,
				bleReturn.returnBytes.length - 2, bleReturn.returnBytes.length);
		if (!bleReturn.isCheckSum()) {
			bleReturn.resStatus = -2;
			return bleReturn;
		}
		return bleReturn;

	}

	/**
	 * 解析对象数据
	 * 
	 * @param bleReturn
	 */
	public static void ParseReturnDetail(BleReturn bleReturn,MethodName methodName) {
		byte[] content;

		switch (bleReturn.functionCode) {
		case (byte) 0x80:

			content = bleReturn.content;
			// content[0] is the project and content[1] the command code; the rest is payload.
			if (content == null || content.length < 2) {
				break;
			}
			bleReturn.project = content[0];
			bleReturn.cmdCode = content[1];
			bleReturn.content = Arrays.copyOfRange(content, 2, content.length);
			Log.d("abc","project："+bleReturn.project);

			// 进行数据处理
			switch (bleReturn.cmdCode) {
			case (byte) 0x81: // 下发，重置
				bleReturn.what = RTN_80_RESET_LOCK;
				bleReturn.contentOb = null;
				break;
			case (byte) 0x82:// 读取ID
				
				// For a lock-code read, characters 22 to 37 of the converted payload are the code.
				// For any other method, characters 38 to 53 are converted to the clock. Strings
				// that are too short leave what null.
				String timeTamp=Convert.bytesToString(bleReturn.content);
				if (timeTamp == null) {
					break;
				}
				if(methodName==MethodName.READLOCKCODE){
					if (timeTamp.length() < 38) {
						break;
					}
					bleReturn.what = RTN_80_GET_LOCK_CODE;					
					bleReturn.contentOb = timeTamp.substring(22, 38);
				}else{
					if (timeTamp.length() < 54) {
						break;
					}
					bleReturn.what = RTN_80_GET_LOCK_INFO;
					BleInfoEntity ble=new BleInfoEntity();
					ble.setClock(Convert.timeTampToDate(timeTamp.substring(38, 54)));
					ble.setHardwareVersion("未知");
					ble.setFirmwareVersion("未知");
					
					
					bleReturn.contentOb =ble;
				}
					
				break;
			case (byte) 0x01:
				bleReturn.what = RTN_80_ISSUED_OPEN_LOCK;
				bleReturn.contentOb = null;
				break;
			}
			break;
		}

	}


}
