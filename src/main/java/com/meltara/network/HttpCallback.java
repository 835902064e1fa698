/*
 * One callback per HttpTask outcome, each given the task's id.
 */
package com.meltara.network;

/**
 * Describe: 异步请求的回调, id 为 HttpTask 的 id
 */
public interface HttpCallback {
    void onRequestSuccess(int id, BaseResult result);

    void onRequestFail(int id, BaseResult result);

    void onRequestCancel(int id);
}
