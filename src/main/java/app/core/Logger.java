/*
 * Static logging entry points whose method bodies are all empty, so calls record nothing.
 */
package app.core;

public class Logger {

    public static void logError(Exception e) {
    }

    public static void logMessage(String msg) {
    }

    public static void logValue(String key, long value) {
    }

    public static void logEvent(String key, String value) {
    }
}
