package org.ng.exocharts.desktop.jcef;

/** Failure notes of the feeds, the history loaders and the account checks. */
final class FeedDiagnostics {
    private FeedDiagnostics() {}

    /** Logs one line for the channel ("WS", "DEPTH", "KLINE", ...); errors go to stderr. */
    static void note(String channel, String message, boolean error) {
        (error ? System.err : System.out).println("[diag] " + channel + ": " + message);
    }

    /** The deepest cause's message, or its class name when it has none. */
    static String rootMsg(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        String m = root.getMessage();
        return m == null || m.isBlank() ? root.getClass().getSimpleName() : m;
    }
}
