package org.mozilla.os2.applet;

import java.net.MalformedURLException;
import java.net.URL;

import org.mozilla.os2.util.Debug;

/**
 * Describes one applet tag. Identity is the resolved codebase plus the document ID, so two tags
 * with the same codebase in the same document compare equal.
 */
public class AppletTagInfo {
  
  public URL       mDocBase;
  public URL       mCodeBase;    // codebase info
  public String    mJars;        // zip/jar file name containing classes
  public String    mCode;        // fully qualified class name of the applet
  public String    mAppletName;  // applet readable name
 
  private static int mAppletCount = 0;
  public int       mDocID;         // ID of the document containing the applet
  
  /**
   * Requires mCodeBase to be set; it stays null when the built codebase URL is malformed.
   */
  public String
  getIDString()
  {
    return mCodeBase.toString() + " " + mDocID;
  }

  /**
   * Hashes the same string that equals compares, so equal tags share a hash.
   */
  public int
  hashCode()
  {
    return getIDString().hashCode();
  }

  public boolean
  equals( Object inValue )
  {
    boolean value = false;
    if (inValue instanceof AppletTagInfo) {
      value = ((AppletTagInfo)inValue).getIDString().equals(getIDString());
    }
    return value;
  }


  public AppletTagInfo( String docUrl,
                        String codebase,
                        String jars,
                        String code,
                        String appletName,
                        int    docID)
  {
    try {
		mDocBase = new URL(docUrl);
	} catch (MalformedURLException e) {
	}

    // codebase is resolved relative to the directory of the document url
    String baseUrl = docUrl.substring(0, docUrl.lastIndexOf('/') + 1);
    Debug.Print("codebase base = " + baseUrl);

    String newCodeBase = codebase;
    if (newCodeBase.length() > 0 && !newCodeBase.endsWith("/")) newCodeBase = newCodeBase + "/";
    try {
		mCodeBase = new URL(new URL(baseUrl), newCodeBase);
	} catch (MalformedURLException e1) {
	}
    
    // check for classfiles
    if (code.endsWith(".class")) {
      // "pkg.Main.class" becomes "pkg.Main".
      mCode = code.substring(0, code.lastIndexOf('.'));
    } else {
      mCode = code;
    }

    mJars = jars;
    mAppletName = appletName;
    mDocID = docID;
    if (mAppletName.equals(""))
    {
      // Unnamed applets get "Applet_0", "Applet_1", and so on; the counter is shared by every
      // instance.
      mAppletName = "Applet_"+mAppletCount;
      mAppletCount++;
    }
  }
}
