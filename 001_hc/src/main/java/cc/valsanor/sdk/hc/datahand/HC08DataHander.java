/*
 * Collects notification bytes until they form a whole frame and parses it with
 * LockBlueToothProtocol. It then reports the result through SdkMethodInterCallBack. methodName
 * records which SDK call the data answers, and ParseReturnDetail uses it to tell a lock-code read
 * from an info read. Each recognised reply stops the timeout listener before its callback runs. A
 * successful encoding moves the staged temLockId into lcokId.
 */
package cc.valsanor.sdk.hc.datahand;

import cc.valsanor.blesdk.SdkMethodInterCallBack;
import cc.valsanor.blesdk.bean.ResultBean;
import cc.valsanor.sdk.hc.BaseSendCommand;
import cc.valsanor.sdk.hc.BleHandleTimerOutListener;
import cc.valsanor.sdk.hc.MethodName;
import cc.valsanor.sdk.hc.ParamCommand;
import cc.valsanor.sdk.hc.utils.publicOperate;

public class HC08DataHander {
	private MethodName methodName;
	private String lcokId;
	private String temLockId; // 用于编码设备时，暂存lockid
	private SdkMethodInterCallBack sdkMethodInterCallBack;
	BleHandleTimerOutListener bleHandleTimerOutListener;
	/**
	 * Holds fragments of a frame that has not finished yet; it is null between frames.
	 */
	byte[] rev_str;
	ResultBean resultBean;
	BaseSendCommand baseSendCommand;

	public String getLcokId() {
		return lcokId;
	}

	public void setLcokId(String lcokId) {
		this.lcokId = lcokId;
	}

	public String getTemLockId() {
		return temLockId;
	}

	public void setTemLockId(String temLockId) {
		this.temLockId = temLockId;
	}

	public HC08DataHander(SdkMethodInterCallBack sdkMethodInterCallBack, BaseSendCommand baseSendCommand) {
		this.sdkMethodInterCallBack = sdkMethodInterCallBack;
		this.baseSendCommand = baseSendCommand;
	}

	/**
	 * 处理接收到的数据
	 * 
	 * @param methodName
	 * @param datas
	 */
	public void detailData(MethodName methodName, byte[] datas) {
		// Fragments accumulate in rev_str until a whole frame parses. -1 keeps the buffer for the
		// next notification; 0, -2 and -3 clear it so the next frame starts empty.
		this.methodName = methodName;
		if (rev_str == null) {
			rev_str = datas;
		} else {
			rev_str = publicOperate.linkByteArray(rev_str, datas);
		}
		BleReturn ARtn = LockBlueToothProtocol.ParseSmartKey(rev_str);
		switch (ARtn.resStatus) {
		case 0:// 正常数据

			rev_str = null;

			dealData(ARtn);
			break;
		case -1:// 数据不完整,等待后续数据

			break;
		case -2:// 校验和出错丢弃
			rev_str = null;
			break;
		case -3:// 验证状态字与查看返回数据异常
			rev_str = null;
			break;

		default:
			break;
		}
	}

	/**
	 * 处理有效数据
	 * 
	 * @param ARtn
	 */
	private void dealData(BleReturn ARtn) {
		// ParseReturnDetail leaves what null for unknown function or command codes and for
		// too-short payloads. Such frames return here without stopping the timer and without any
		// callback.
		LockBlueToothProtocol.ParseReturnDetail(ARtn, methodName);
		if (ARtn.what == null) {
			return;
		}
		stopTimer();
		switch (ARtn.what) {
		case LockBlueToothProtocol.RTN_80_ISSUED_OPEN_LOCK:
			resultBean = new ResultBean();
			
			//初始化锁编码
			if (methodName == MethodName.INITLOCKCODE) {
				// Status byte 0x00 means success. Only on success does the lock ID staged before
				// encoding become lcokId, and it is returned as obj.
				resultBean.setMsg(ARtn.status == 0x00 ? "编码成功" : "编码失败");
				if (ARtn.status == 0x00) {
					setLcokId(getTemLockId());
				}
				resultBean.setRet(ARtn.status == 0x00);
				resultBean.setObj(ARtn.status == 0x00 ? getLcokId().toString() : null);
				sdkMethodInterCallBack.initLockCodeCallBack(resultBean);
			} else { // 开门指令

				resultBean.setMsg(ARtn.status == 0x00 ? "开门成功" : "开门失败");
				resultBean.setRet(ARtn.status == 0x00);

				sdkMethodInterCallBack.openLockCallBack(resultBean);
				// 清空锁上开门日志
				baseSendCommand.write(1, ParamCommand.getInstance().unReadLogClear(0xFFFF, 1));

			}

			break;
		// contentOb is the 16-character substring taken from the payload string, and it is kept as
		// lcokId for later calls.
		case LockBlueToothProtocol.RTN_80_GET_LOCK_CODE:

			resultBean = new ResultBean();
			setLcokId(ARtn.contentOb.toString());
			
			resultBean.setObj(getLcokId());
			resultBean.setRet(true);
			resultBean.setMsg("获取设备编码成功");
			sdkMethodInterCallBack.getLockCodeCallBack(resultBean);
			
			break;
		case LockBlueToothProtocol.RTN_80_GET_LOCK_INFO:
			resultBean = new ResultBean();
			resultBean.setObj(ARtn.contentOb);
			resultBean.setRet(true);
			resultBean.setMsg("获取设备信息成功");
			sdkMethodInterCallBack.getBleInfoCallBack(resultBean);
			break;
		// A reset reply only stops the timer; no callback is made.
		case LockBlueToothProtocol.RTN_80_RESET_LOCK:
			break;

		}

	}

	/**
	 * 停止定时器
	 */
	public void stopTimer() {
		// Calls the listener with false; without a listener this does nothing.
		if (bleHandleTimerOutListener != null) {
			bleHandleTimerOutListener.timeOut(false);
		}
	}

	public void setBleHandleTimerOutListener(BleHandleTimerOutListener bleHandleTimerOutListener) {
		this.bleHandleTimerOutListener = bleHandleTimerOutListener;
	}

}
