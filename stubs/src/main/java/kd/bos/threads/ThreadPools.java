// Stand-in for the form platform's thread pools: tasks run on real threads, with the caller's request context.
package kd.bos.threads;

import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;

public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        }));
    }

    public static void executeOnce(String name, Runnable task) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        t.start();
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext ctx = RequestContext.get();
        executeOnce(name, () -> {
            RequestContext.copyAndSet(ctx);
            task.run();
        });
    }
}
