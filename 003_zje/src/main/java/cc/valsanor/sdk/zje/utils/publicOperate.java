package cc.valsanor.sdk.zje.utils;

/**
 * 数组拼接工具，同HC-08模块。
 */
public class publicOperate extends cc.valsanor.sdk.hc.utils.publicOperate {
}
