/*
 * Sends trace messages to the console when tracing is on; Assert throws on a false condition.
 */
package org.mozilla.os2.util;

public class Debug {
    public static boolean mTraceOn = false;

    public static void Print(String inMessage) {
        if (mTraceOn) {
            Console.getConsole().print(inMessage);
        }
    }

    public static void Assert(boolean cond, String msg) {
        if (!cond) {
            throw new AssertionError(msg);
        }
    }
}
