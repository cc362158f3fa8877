/*
 * Opens a URL through native code, which returns an opaque handle; a zero handle means the
 * connection failed. Each header getter connects first, then asks the native side through that
 * handle, and turns any throwable into a default of -1, null or 0. The input stream wraps the same
 * handle, and finalization hands the handle back to native code.
 */
package org.mozilla.os2.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

import org.mozilla.os2.applet.AppletClassLoader;
import org.mozilla.os2.util.Console;

public class URLConnection extends java.net.URLConnection {
    private int mNativeRef = 0;
    private InputStream mStream = null;

    public URLConnection(URL inURL) {
        super(inURL);
        // Input only; output is always reported as off.
        doInput = true;
    }

    public boolean getDoInput() {
        return true;
    }

    public boolean getDoOutput() {
        return false;
    }

    private native int mozConnect(int loaderToken, String url,
            boolean useCaches) throws IOException;

    public void connect() throws IOException {
        // After a successful connect, repeat calls do nothing; after a failed one they try again.
        if (connected)
            return;
        try {
            String host = url.getHost();
            // URLs with no host, such as file URLs, skip the lookup.
            if (host.length() > 0) {
                // resolve the host; an unknown host is reported below
                InetAddress.getByName(host).getHostName();
            }
            // Passes the handle that AppletClassLoader reports as current. A zero return leaves
            // connected false, so getInputStream throws.
            mNativeRef = mozConnect(AppletClassLoader.getCurrentAppletHandle(),
                    url.toExternalForm(), useCaches);
            if (mNativeRef != 0) {
                connected = true;
            }
        } catch (UnknownHostException e) {
            // Unknown hosts and security refusals are only printed to the console; callers learn
            // of them only because connected stays false.
            Console.getConsole().print(e.toString());
        } catch (SecurityException e) {
            Console.getConsole().print(e.toString());
        }
    }

    /**
     * Connects at most once per stream; later calls return the same stream. Throws when no
     * connection can be made.
     */
    public InputStream getInputStream() throws IOException {
        if (mStream == null) {
            connect();
            if (!connected) {
                throw new IOException("Can't connect to " + url);
            }
            mStream = new URLInputStream(mNativeRef);
        }
        return mStream;
    }

    private native int mozGetContentLength(int nativeRef);

    public int getContentLength() {
        int contentLength = -1;
        try {
            connect();
            contentLength = mozGetContentLength(mNativeRef);
        } catch (Throwable e) {
            contentLength = -1;
        }
        return contentLength;
    }

    private native String mozGetContentType(int nativeRef);

    public String getContentType() {
        String contentType = null;
        try {
            connect();
            contentType = mozGetContentType(mNativeRef);
        } catch (Throwable e) {
            contentType = null;
        }
        return contentType;
    }

    private native long mozGetLastModified(int nativeRef);

    public long getLastModified() {
        long lastModified;
        try {
            connect();
            lastModified = mozGetLastModified(mNativeRef);
        } catch (Throwable e) {
            lastModified = 0;
        }
        return lastModified;
    }

    private native void mozFinalize(int nativeRef);

    public void finalize() throws Throwable {
        super.finalize();
        mozFinalize(mNativeRef);
    }
}
