/*
 * Maps the integer codes 1, 2 and 3 to the network levels a sync may need: 2G, 3G and Wi-Fi.
 * fromValue turns a stored code back into a constant, and it reads a null or 0 code as Wi-Fi.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.network;

/**
 * 同步的网络策略枚举
 */
public enum NetworkStrategy {
    NW2G(1), NW3G(2), WIFI(3);

    private Integer value;

    private NetworkStrategy(Integer networkStrategy) {
        this.value = networkStrategy;
    }

    public static NetworkStrategy fromValue(Integer networkStrategy) {
        if (networkStrategy == null || networkStrategy == 0) {
            networkStrategy = WIFI.getValue();
        }
        for (NetworkStrategy strategy : values()) {
            if (strategy.getValue() != null
                    && strategy.getValue().equals(networkStrategy)) {
                return strategy;
            }
        }
        // Any code other than 1, 2 or 3 (after the null/0 default) matches no constant, and the
        // caller gets null.
        return null;
    }

    public Integer getValue() {
        return value;
    }

}
