package sun.awt.os2;

import java.awt.Frame;

/**
 * Stand-in for the host JVM's frame that wraps the browser's plug-in window. There is no native
 * window to embed in here, so it is a plain top-level Frame; the handle is not used.
 */
public class WEmbeddedFrame extends Frame {
    public WEmbeddedFrame(int windowHandle) {
    }
}
