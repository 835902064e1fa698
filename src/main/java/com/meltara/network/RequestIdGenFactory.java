/*
 * Hands out request IDs from a counter under a class lock, wrapping from Integer.MAX_VALUE - 1
 * back to 1.
 */
package com.meltara.network;

/**
 * Describe: 请求ID创建工厂
 */
public class RequestIdGenFactory {

    /**ID*/
    private static int id = 0;

    /**
     * 生成ID
     * @return id
     */
    public static int gen() {
        synchronized (RequestIdGenFactory.class) {
            if (id == Integer.MAX_VALUE - 1) {
                id = 0;
            }
            return ++id;
        }
    }
}
