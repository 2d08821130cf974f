package app.concurrent;

import java.util.concurrent.ThreadFactory;

/**
 * Handy implementation for a {@link java.util.concurrent.ThreadFactory} to give threads a descriptive name
 */
public final class NamedThreadFactory implements ThreadFactory {

    public final String threadName;
    public final boolean daemon;

    public NamedThreadFactory(final String threadName, final boolean daemon) {
        this.threadName = threadName;
        this.daemon = daemon;
    }

    @Override
    public final Thread newThread(final Runnable r) {
        // Every thread gets the same name; names are not numbered.
        final Thread thread = new Thread(r, threadName);
        // Daemon threads do not keep the JVM alive once other threads finish.
        thread.setDaemon(daemon);
        return thread;
    }
}
