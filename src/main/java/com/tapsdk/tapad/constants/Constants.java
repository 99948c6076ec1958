package com.tapsdk.tapad.constants;

/**
 * SDK 常量
 */
public final class Constants {

    /**
     * 远程开关 download_cancelable_switch 的取值
     */
    public static final class CancelableSwitch {
        /** 下载开始后不允许取消 */
        public static final int OFF = 0;
    }
}
