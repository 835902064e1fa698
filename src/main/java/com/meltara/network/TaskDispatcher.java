/*
 * A single process-wide dispatcher. It hands HttpTasks to one CommonThreadPoolExecutor and holds
 * one package-visible OkUrlFactory, through which connections are opened over a shared
 * OkHttpClient.
 */
package com.meltara.network;

import com.meltara.clientcommon.CommonThreadPoolExecutor;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

/**
 * Describe: 请求分发器, one per process
 */
public class TaskDispatcher {

    private static final TaskDispatcher INSTANCE = new TaskDispatcher();

    /** opens every request's connection over one OkHttpClient */
    final OkUrlFactory urlFactory = new OkUrlFactory(new OkHttpClient());

    /**
     * dispatch returns at once; tasks and their callbacks run on the pool's threads.
     */
    private final CommonThreadPoolExecutor executor = new CommonThreadPoolExecutor();

    public static TaskDispatcher getInstance() {
        return INSTANCE;
    }

    public void dispatch(HttpTask task) {
        executor.execute(task);
    }
}
