/*
 * Holds one received frame and the fields cut from it while it is parsed. isLength trims the raw
 * bytes to the declared frame size, and isCheckSum tests the trailing two checksum bytes.
 */
package cc.valsanor.sdk.hc.datahand;

import cc.valsanor.sdk.hc.utils.Convert;

import java.util.Arrays;

public class BleReturn {
	public String what;
	public int resStatus = 0;

	public byte[] returnBytes;
	public byte project;
	public byte cmdCode;


	public Object contentOb;	//传入对象	
	/*------------分析后的数据-----------*/
	public byte functionCode;
	public byte[] length;
	public byte[] content;
	public byte[] checksum;
	public byte status; //状态字节


	/**
	 * The frame is len + 5 bytes in all: two leading bytes, the function code, the two length
	 * bytes, then len bytes of status, content and checksum. For example, length 8 with 20 bytes
	 * buffered keeps bytes 0 to 12. It fails when the declared length is more than has arrived. It
	 * changes returnBytes, so it must run before content and checksum are sliced.
	 */
	public boolean isLength(){	
		int len = Convert.bytesToInt(this.length);
		if (len >= 0 && len <= returnBytes.length - 5){
			// 获取详细数据内容内,去除校验前数据,防止粘包情况
			this.returnBytes = Arrays.copyOfRange(this.returnBytes, 0, len+5);
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Compares Convert.bytesSum(returnBytes, 2, 2) with the value of the checksum bytes, so
	 * checksum must already be filled in.
	 */
	public boolean isCheckSum(){
		int resultInt = Convert.bytesSum(returnBytes,2,2);
		if (resultInt == Convert.bytesToInt(checksum)) {
			return true;
		}else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "BleReturn [contentOb=" + contentOb + ", functionCode="
				+ functionCode + ", length=" + Arrays.toString(length)
				+ ", project=" + project + ", content="
				+ Arrays.toString(content) + "]";
	}



}
