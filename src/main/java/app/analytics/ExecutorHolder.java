/*
 * Creates one cached thread pool on the first getInstance call and hands that same pool to every
 * later caller.
 */
package app.analytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorHolder {
    private static ExecutorHolder instance;
    private final ExecutorService executor;

    private ExecutorHolder() {
        executor = Executors.newCachedThreadPool();
    }

    public static ExecutorHolder getInstance() {
        if (instance == null) {
            instance = new ExecutorHolder();
        }
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

}
