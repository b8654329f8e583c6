/*
 * Callbacks for received data, service discovery, descriptor writes and disconnection events.
 */
package cc.valsanor.sdk.hc.inter;

public interface BleGattCallBackInterfcae {
	/**
	 * 处理返回数据
	 */
	void dataResult(byte[] resultData);
	
	/**
	 * 获取服务
	 */
	void onServicesDiscovered();
	
	/**
	 * 断开了连接
	 */
	void deviceCloseConnect();
	
	/**
	 * 写数据描述
	 */
	void onDescriptorWrite();										
}
