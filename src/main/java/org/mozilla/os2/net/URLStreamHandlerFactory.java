package org.mozilla.os2.net;

/**
 * Hands out a native-backed handler only for protocols the native side reports as supported.
 */
public class URLStreamHandlerFactory 
	implements java.net.URLStreamHandlerFactory
{
  /**
   * Method mozSupportsProtocol
   *
   * @param    protocol            a  String
   * @return	 true if protocol is supported  
   */
  private native boolean mozSupportsProtocol(String protocol);

  /**
   * Method createURLStreamHandler
   *
   * @param    protocol            a  String
   * @return	 URLStreamHandler for protocol or null if none found  
   */
  public java.net.URLStreamHandler createURLStreamHandler(String protocol) {
	java.net.URLStreamHandler handler = null;
    if (mozSupportsProtocol(protocol)) {
        handler = new URLStreamHandler();
    }
    
    // A null return makes java.net.URL use its built-in handler for the protocol.
    if (handler == null)
        System.err.println("Incompatible protocol '" + protocol + "'.");
    return handler;
  }
}
