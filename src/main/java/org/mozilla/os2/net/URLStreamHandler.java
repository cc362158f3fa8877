package org.mozilla.os2.net;

import java.io.IOException;
import java.net.URL;

/**
 * Hands each URL of a protocol the host supports to the package's own, native-backed connection.
 */
class URLStreamHandler extends java.net.URLStreamHandler
{
  protected java.net.URLConnection openConnection(URL url) throws IOException {
    return new URLConnection(url);
  }
}
