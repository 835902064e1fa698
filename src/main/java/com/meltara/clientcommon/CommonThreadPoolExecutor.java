/*
 * A fixed-size thread pool whose threads lower their own scheduling priority before they run any
 * task. Core and maximum size are equal and the queue is an unbounded LinkedBlockingQueue, so
 * extra tasks wait in the queue and the pool never grows past maxThread.
 */
package com.meltara.clientcommon;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CommonThreadPoolExecutor extends ThreadPoolExecutor {
    private static final int DEFAULT_THREAD_COUNT = 2;
    public CommonThreadPoolExecutor(){
        // Two threads unless a count is given.
        this(DEFAULT_THREAD_COUNT);
    }

    public CommonThreadPoolExecutor(int maxThread){
        super(maxThread, maxThread, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new CommonThreadFactory());
    }

    static class CommonThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            return new CommonThread(r);
        }
    }

    private static class CommonThread extends Thread{
        public CommonThread(Runnable r) {
            super(r);
        }

        @Override
        public void run() {
            //设置为比THREAD_PRIORITY_BACKGROUND更低的优先级，可以保证主线程流畅
            android.os.Process.setThreadPriority(11);
            // The priority is set inside run because setThreadPriority affects the calling thread,
            // which is this pool thread only once it has started.
            super.run();
        }
    }
}
