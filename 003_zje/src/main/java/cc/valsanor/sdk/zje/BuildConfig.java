package cc.valsanor.sdk.zje;

/**
 * 模块构建配置（发布版）。
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
