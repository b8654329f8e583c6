/*
 * Holds the parsed parts of one reply frame and the raw bytes it came from. isLength compares the
 * declared length with the received bytes and trims any excess. isCheckSum then checks the trimmed
 * bytes, so it must run after isLength.
 */
package cc.valsanor.sdk.yisuo.datahand;

import cc.valsanor.sdk.yisuo.utils.Convert;

import java.util.Arrays;

public class BleReturn {
	public byte[] checksum;
	public byte[] length;
	public byte project;
	public byte functionCode;
	public byte status;
	public byte cmdCode;
	public byte[] content;
	public String what;  //当前要完成的是什么事例如绑定 getKeyInfo等
	public int resStatus=0;//返回包处理成功状态
	public Object contentOb;
	public byte[]  returnBytes;

	/*
	 * 长度判断
	 */
	public boolean isLength(){
		int length=Convert.bytesToInt(this.length);
		// Five bytes beyond the declared length are frame overhead. A declared length of 10 with
		// 18 bytes received passes and trims returnBytes to 15.
		if (length<=returnBytes.length-5){
			returnBytes = Arrays.copyOfRange(returnBytes, 0, length+5);
			return true;
		}
		return false;
	}
	/*
	* 校验和判断 需要length判断后
	* */
	public boolean isCheckSum(){
		// Convert.bytesSum over returnBytes, with both arguments 2, is compared with the checksum
		// field.
		int checksum=Convert.bytesSum(returnBytes,2,2);
		if (checksum==Convert.bytesToInt(this.checksum)){
			return true;
		}
		return false;
	}
	@Override
	public String toString() {
		return "BleReturn [contentOb=" + contentOb + ", functionCode=" + functionCode + ", length="
				+ Arrays.toString(length) + ", project=" + project + ", content=" + Arrays.toString(content) + "]";
	}

}
