/*
 * Loads the native library when the class initializes. initClasses then turns tracing on, opens
 * the console, prints the Java version, installs the URL handler factory and the applet security
 * manager, and shows the console. URL accepts only one factory per JVM, so a second call fails
 * with an Error. That failure, like any other, is printed and reported as false.
 */
package org.mozilla.os2.util;

import java.net.URL;
import java.util.Properties;

import org.mozilla.os2.applet.AppletSecMgr;
import org.mozilla.os2.net.URLStreamHandlerFactory;

public class Setup {
    static {
        System.loadLibrary("NPJVM110");
    }

    static boolean initClasses() {
        boolean result = true;
        try {
            Debug.mTraceOn = true;
            Console console = Console.getConsole();
            console.print("Warpzilla Java plugin is running");

            Properties props = System.getProperties();
            String version = "JDK version is "
                    + props.getProperty("java.version") + " ("
                    + props.getProperty("java.vendor") + ")";
            console.print(version);

            // install URL handlers and turn on security manager
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory());
            System.setSecurityManager(new AppletSecMgr());

            // show console
            console.setVisible(true);
        } catch (Throwable e) {
            System.err.println("Java startup hit exception: " + e);
            result = false;
        }
        return result;
    }
}
