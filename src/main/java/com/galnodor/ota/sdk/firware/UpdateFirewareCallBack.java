package com.galnodor.ota.sdk.firware;

/**
 * Only onProcess, onError and onUpdateComplete must be implemented; the retry, stage and log
 * callbacks have empty defaults, so callers can ignore them.
 */
public interface UpdateFirewareCallBack {

    /**
     * 升级进度回调
     *
     * @param percentage 进度百分比
     */
    void onProcess(float percentage);

    /**
     * 升级组件，单步强校验失败的回调
     *
     * @param code 错误码
     */
    void onError(int code);

    /**
     * 升级组件完成的回调
     */
    void onUpdateComplete();

    /**
     * 底层引擎发生重试时的回调
     *
     * @param retry    当前重试第几次
     * @param maxRetry 最大允许重试几次
     * @param step     正在重试的 OTA 阶段
     */
    default void onRetry(int retry, int maxRetry, String step) {
        // 默认空实现，调用方不需要的话可以直接忽略
    }

    /**
     * OTA 升级状态机发生阶段流转时的回调
     *
     * @param stageName 当前阶段的提示
     */
    default void onStageChange(String stageName) {
        // 默认空实现，调用方不需要的话可以直接忽略
    }

    /**
     * 接管组件内部产生的文本日志
     *
     * @param level   日志级别
     * @param tag     模块标签
     * @param message 完整的日志正文
     */
    default void onLog(String level, String tag, String message) {
        // 默认空实现，调用方不需要的话可以直接忽略
    }
}
