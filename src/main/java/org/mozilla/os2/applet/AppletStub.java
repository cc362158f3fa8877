/*
 * Gives an applet its document base, codebase, context and active flag from the tag and
 * AppletHost. Parameter lookups and resize requests are forwarded to native code with the handle
 * of the applet on the calling thread.
 */
package org.mozilla.os2.applet;

import java.net.URL;

public class AppletStub implements java.applet.AppletStub
{

  /**
   * AppletHost sets this true before the applet's start() and false after its stop().
   */
  void setActive(boolean active) {
    mIsActive = active;
  }

  public boolean isActive() {
    return mIsActive;
  }

  public URL getDocumentBase() {
    return mTag.mDocBase;
  }

  public URL getCodeBase() {
    return mTag.mCodeBase;
  }

  private native String mozGetParameter(int refNum, String key);

  /**
   * The value comes from native code, looked up by the current applet's handle.
   */
  public String getParameter(String name) {
    return mozGetParameter(AppletClassLoader.getCurrentAppletHandle(), name);
  }

  public java.applet.AppletContext getAppletContext() {
    return mContext;
  }

  private native void mozAppletResize(int refNum,
                                      int nuWidth,
                                      int nuHeight);

  public void appletResize(int width, int height) {
    mozAppletResize(AppletClassLoader.getCurrentAppletHandle(),
                    width, height);
  }

  AppletStub(AppletTagInfo tagInfo,
	     AppletContext context) {
    mIsActive = false;
    mTag = tagInfo;
    mContext = context;
  }

  private boolean mIsActive;

  private AppletTagInfo mTag;

  private AppletContext mContext;

}
