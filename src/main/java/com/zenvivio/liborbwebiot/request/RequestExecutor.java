package com.zenvivio.liborbwebiot.request;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's tasks in parallel: connect tasks block in native calls for seconds, so each gets
 * its own thread.
 */
public class RequestExecutor {

    private static ExecutorService executor = null;

    public static synchronized Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }
}
