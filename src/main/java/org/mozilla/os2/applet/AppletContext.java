/*
 * Shares one context among all applets of a document ID. It keeps a name-to-applet table, a keyed
 * stream table, and image and audio caches. getInstance creates the context for the tag's document
 * or joins an existing one. clearApplet removes an applet and drops the context from the static
 * table once none remain. Document navigation and status text go to native code with the handle of
 * the applet running on the current thread.
 */
package org.mozilla.os2.applet;

import java.applet.Applet;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class AppletContext implements java.applet.AppletContext 
{

  /**
   * A taken name gets "_D" appended until it is free, so a second "clock" becomes "clock_D" and a
   * third "clock_D_D". The tag's name is changed in place, so clearApplet later removes the right
   * entry.
   */
  private void addNewApplet(AppletTagInfo tag, Applet app) {
    
    while (mNameToApplet.containsKey(tag.mAppletName)) {
      tag.mAppletName = tag.mAppletName + "_D";
    }
    
    mNameToApplet.put(tag.mAppletName, app);
  }

  /**
   * A name that is not registered changes nothing.
   */
  void clearApplet(AppletTagInfo tag) {
    if (mNameToApplet.containsKey(tag.mAppletName)) {
      mNameToApplet.remove(tag.mAppletName);
      if (0 == mNameToApplet.size()) {
	// clean shutdown -- remove us from the outside world.
	mContexts.remove(new Integer(tag.mDocID));
      }
    }
  }

  /**
   * @see java.applet.AppletContext
   */

  public java.applet.AudioClip getAudioClip(URL url) {
    return mAudioCache.getAudioClip(url);
  }

  public java.awt.Image getImage(URL url) {
    return mImageCache.getImage(url);
  }

  public java.applet.Applet getApplet(String name) {
    return (Applet) mNameToApplet.get(name);
  }

  public Enumeration getApplets() {
    return mNameToApplet.elements();
  }

  public void showDocument(URL url) {
    showDocument(url, "_self");
  }

  private native void mozShowDocument(int nativeRef, 
                                      String urlstring,
                                      String target);

  /**
   * The handle comes from the calling thread's applet, not from this context, since one context
   * serves several applets.
   */
  public void showDocument(URL url, String where) {
    mozShowDocument(AppletClassLoader.getCurrentAppletHandle(),
                    url.toExternalForm(),
                    where);
  }

  private native void mozShowStatus(int nativeRef,
                                    String status);
  public void showStatus(String status) {
    mozShowStatus(AppletClassLoader.getCurrentAppletHandle(),
                  status);
  }

  /**
   * A null stream removes the key.
   */
  public void setStream(String key, InputStream stream) {
    if (null == stream) {
      mStreams.remove(key);
    } else {
      mStreams.put(key, stream);
    }
  }

  public InputStream getStream(String key) {
    return (InputStream) mStreams.get(key);
  }

  public Iterator getStreamKeys() {
    return mStreams.keySet().iterator();
  }

  /**
   * A document ID already present reuses its context. Otherwise a new context is stored under that
   * ID.
   */
  static synchronized AppletContext getInstance(AppletTagInfo tag,
				   Applet applet) {

    if (null == mContexts) 
      mContexts = new Hashtable(); 

    AppletContext retVal = null;
    Integer docID = new Integer(tag.mDocID);
    
    if (mContexts.containsKey(docID)) {

      retVal = (AppletContext) mContexts.get(docID);
      retVal.addNewApplet(tag, applet);

    } else {

      retVal = new AppletContext(tag, applet);
      mContexts.put(docID, retVal);

    }

    return retVal;
  }

  private AppletContext(AppletTagInfo tag, Applet applet) {
    addNewApplet(tag, applet);
  }

  private static Hashtable mContexts;

  private Hashtable mNameToApplet = new Hashtable();

  private Hashtable mStreams = new Hashtable();

  private ImageCache mImageCache = new ImageCache();

  private AudioCache mAudioCache = new AudioCache();

}
