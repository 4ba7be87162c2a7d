package com.valrenia.sdk.aethir;

/**
 * Aethir 广播接收器的纯 Java 状态封装。
 *
 * <p>说明：
 * <ul>
 *     <li>该类只缓存广播负载中携带的 {@code GameParas} 原始字符串值。</li>
 *     <li>Android framework 类和动态广播兼容反射保留在{@link AethirBroadcastReceiver}中。</li>
 * </ul>
 */
final class AethirReceiverDelegate {

    static final String TARGET_ACTION = "android.intent.action.CLOUD_GAMING_STARTED";

    // 写入和读取可能跨线程执行。这个字段只保存
    // 一个不可变字符串，所以 volatile 可以避免加锁。
    private volatile String gameParas = "";

    /**
     * 返回最新收到的 {@code GameParas} 负载。
     *
     * <p>说明：
     * <ul>
     *     <li>调用方消费负载后，不需要手动清空。</li>
     *     <li>下一次匹配广播出现后，单属性缓存会自动覆盖之前的旧值。</li>
     * </ul>
     */
    String getGameParas() {
        return gameParas;
    }

    /**
     * 如果目标 action 下存在广播负载，就更新缓存。
     *
     * <p>说明：
     * <ul>
     *     <li>更新是保守策略：只有在对应 extra 存在时才修改旧值。</li>
     *     <li>无关 action 会被安全忽略。</li>
     * </ul>
     */
    void onReceive(String action, String receivedGameParas) {
        if (!TARGET_ACTION.equals(action)) {
            return;
        }

        if (receivedGameParas != null) {
            gameParas = AethirPayload.normalizeRaw(receivedGameParas);
        }
    }
}
