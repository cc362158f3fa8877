/*
 * Thrown by Debug.Assert; prefixes the message with "Assertion failed: ".
 */
package org.mozilla.os2.util;

class AssertionError extends java.lang.Error {

  public AssertionError(String msg) {
    super("Assertion failed: " + msg);
  }

}
