package com.elveria.platform.util;

import java.io.IOException;

public final class Util {

    private Util() {
    }

    @FunctionalInterface
    public interface IORunnable {
        void run() throws IOException;
    }

    /**
     * Runs action, then always runs finallyAction. An error from finallyAction is added to the
     * action's error as suppressed, or thrown alone when the action succeeded.
     */
    public static void tryWithFinally(IORunnable action, IORunnable finallyAction) throws IOException {
        Throwable primary = null;
        try {
            action.run();
        } catch (Throwable t) {
            primary = t;
            throw t;
        } finally {
            if (primary == null) {
                finallyAction.run();
            } else {
                try {
                    finallyAction.run();
                } catch (Throwable t) {
                    primary.addSuppressed(t);
                }
            }
        }
    }
}
