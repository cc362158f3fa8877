/*
 * Loads applet classes and resources from a codebase URL, taking entries of the archives fetched
 * by initialize first and reading the network otherwise. getInstance keeps loaders in a static
 * table keyed by tag with a reference count, and clearApplet lowers that count and removes the
 * loader from both static tables when it reaches zero. Each loader owns an AppletThreadGroup
 * registered in a group-to-loader table. getCurrentClassLoader walks up from the calling thread's
 * group through that table to find the running applet's loader.
 */
package org.mozilla.os2.applet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.mozilla.os2.util.Debug;

public class AppletClassLoader extends ClassLoader
{

  public AppletThreadGroup getThreadGroup() {
    return mThreadGroup;
  }

  public AppletHost getAppletHost() {
    return mAppletHost;
  }

  public URL getCodeBase() {
    return mCodeBase;
  }

  synchronized void addRef() {
    mRefCount++;
  }

  /**
   * Splits the comma-separated archive list, so "a.jar,b.jar" gives two slots, and fetches each
   * archive in order. A slot keeps its archive name only if that archive loaded, so failed slots
   * stay null. An empty list leaves mJarFiles null. Classes read before this runs come from the
   * network, because no archive entries exist yet.
   */
  void initialize(AppletTagInfo tag) {
    // fetch archives

    StringTokenizer tok = new StringTokenizer(tag.mJars, ",");
    int nToks = tok.countTokens();
    if (nToks > 0) {
      int i = 0;
      mJarFiles = new String[nToks];
      
      while (tok.hasMoreTokens()) {
	fetchArchive(tok.nextToken(), i++);
      }
    }
  }

  /**
   * The archive itself is read through getBytesFromCodeBase, so it could come from an entry of an
   * earlier archive. A later archive's entry replaces an earlier entry with the same name. On an
   * IOException, entries stored before the failure remain, and the name is not recorded.
   */
  private void fetchArchive(String urlstring, int index) {
    Debug.Print("fetchArchive " + urlstring);

    byte[] archive = getBytesFromCodeBase(urlstring);
    if (null == archive) {
      return;
    }
    try {
      ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(archive));
      ZipEntry entry;
      while (null != (entry = in.getNextEntry())) {
        if (!entry.isDirectory()) {
          mArchiveEntries.put(entry.getName(), in.readAllBytes());
        }
      }
      in.close();
      mJarFiles[index] = urlstring;
    } catch (IOException e) {
      System.err.println("Exception loading archive: " + e);
    }
  }

  /**
   * Archive entries win over the codebase. Any exception is printed and gives null, and so does a
   * zero content length.
   */
  protected byte[] getBytesFromCodeBase(String filename) {

    Debug.Print("getBytesFromCodeBase " + filename);

    byte[] retVal = (byte[]) mArchiveEntries.get(filename);
    if (null != retVal) {
      return retVal;
    }

    try {
      URL location = new URL(mCodeBase, filename);
      
      Debug.Print("url to load is " + location.toString());

      URLConnection conn = location.openConnection();
      conn.connect();
      
      int len = conn.getContentLength();
      
      if (len != 0) {
	
	InputStream in = conn.getInputStream();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	byte[] chunk = new byte[4096];
	
	try {
	  // With a known length the loop stops at exactly len bytes and treats an early end of stream
	  // as an error; len 10000 reads 4096, 4096, then 1808. With an unknown length (-1) it reads
	  // until end of stream.
	  for (;;) {
	    int want = chunk.length;
	    if (len > 0) {
	      if (out.size() >= len) {
	        break;
	      }
	      want = Math.min(want, len - out.size());
	    }
	    int read = in.read(chunk, 0, want);
	    if (-1 == read) {
	      if (len > 0) {
	        throw new IOException("Broken stream");
	      }
	      break;
	    }
	    out.write(chunk, 0, read);
	  }
	} finally {
	  in.close();
	}
	retVal = out.toByteArray();
	
      } else {
	Debug.Print("Zero content length, doh.");
      }
    } catch (Exception e) {
      System.err.println("Exception loading class: " + e);
    }
    return retVal;
  }
  
  protected byte[] getBytesForClass(String className) {
    return getBytesFromCodeBase(className.replace('.', '/') + ".class");
  }

  /**
   * The package-access check comes before any lookup. System classes are tried before codebase
   * bytes, so an applet cannot define its own copy of a class the system loader can find. A class
   * already loaded by this loader is returned without being resolved again.
   */
  protected synchronized Class loadClass(String name, boolean resolve) 
    throws ClassNotFoundException {

    Class   clz = null;
    
    /*
     * Check access to the package.
     */
    String packageName;
    // "a.b.C" gives package "a.b", and a name with no dot gives "".
    int index = name.lastIndexOf('.');
    if (-1 != index) {
      packageName = name.substring(0, index);
    } else {
      packageName = "";
    }
    SecurityManager security = System.getSecurityManager();
    if (null != security) {
      security.checkPackageAccess(packageName);
    }

    /*
     * Load the class.
     */
    if (null == (clz = findLoadedClass(name))) {
      try {
        // throws ClassNotFound
        clz = findSystemClass(name);
      } catch (ClassNotFoundException cnf) {
	
	if (null != security) {
	  security.checkPackageDefinition(packageName);
	}
        // Null bytes mean nothing was found, which ends in ClassNotFoundException below.
        byte[] data = getBytesForClass(name);
        if (null != data) {
	  clz = defineClass(name, data, 0, data.length);
        }	
      }
      
      if (null != clz && resolve) {
	resolveClass(clz);
      } else if (null == clz) {
	throw new ClassNotFoundException(name);
      }
    }
    
    return clz;
    
  }

  /*
   * The resource's URL at the codebase, or null when the codebase has no
   * such resource.
   */
  public java.net.URL getResource(String name) {
    URL location = null;
    try {
      // The stream is opened and closed only to test that the resource exists. This goes straight
      // to the codebase URL and not to archive entries.
      location = new URL(mCodeBase, name);
      location.openStream().close();
    } catch (IOException e) {
      location = null;
    }
    return location;
  }

  public java.io.InputStream getResourceAsStream(String name) {

    byte[] retVal = null;

    Debug.Print("getResourceAsStream " + name);

    String packageName;
    // "a/b/c.txt" becomes package "a.b" for the same access check that loadClass makes.
    int index = name.lastIndexOf('/');
    if (-1 != index) {
      packageName = name.substring(0, index);
    } else {
      packageName = "";
    }
    packageName = packageName.replace('/', '.');
    
    SecurityManager security = System.getSecurityManager();
    if (null != security) {
      security.checkPackageAccess(packageName);
    }

    retVal = getBytesFromCodeBase(name);

    return retVal != null ? new ByteArrayInputStream(retVal) : null;
  }

  /**
   * A tag already in the table gets the same loader with its count raised. A new tag gets a fresh
   * loader whose count starts at 1.
   */
  static AppletClassLoader getInstance(AppletTagInfo tag,
					AppletHost appletHost) {

    AppletClassLoader retVal = null;

    if (null == mClassLoaders) {
      mClassLoaders = new Hashtable(); // consider capacity
    }
    
    if (mClassLoaders.containsKey(tag)) {

      retVal = (AppletClassLoader) mClassLoaders.get(tag);
      Debug.Assert(false, "Shared classloader");
      retVal.addRef();

    } else {

      retVal = new AppletClassLoader(tag, appletHost);
      mClassLoaders.put(tag, retVal);

    }

    return retVal;
  }

  /**
   * Each call undoes one getInstance. At zero the loader drops out of both tables, so
   * getCurrentClassLoader can no longer reach it through its thread group.
   */
  synchronized void clearApplet(AppletTagInfo tag) {
    
    if (0 == --mRefCount) {

      mThreadToLoaders.remove(mThreadGroup);
      mClassLoaders.remove(tag);
      
      mAppletHost = null;
      mThreadGroup = null;
    }
  }

  private void addToThreadTable() {
    if (null == mThreadToLoaders) {
      mThreadToLoaders = new Hashtable();
    }
    
    mThreadToLoaders.put(mThreadGroup, this);
  }

  /**
   * Takes the first AppletThreadGroup with a registered loader on the way from the current
   * thread's group to the root. If none is found, it falls back to the security manager's view of
   * the caller, and then to any registered loader.
   */
  public static AppletClassLoader getCurrentClassLoader() {

    AppletClassLoader loader = null;
    
    ThreadGroup myGroup = Thread.currentThread().getThreadGroup();
    while (null == loader && null != myGroup) {

      if (myGroup instanceof AppletThreadGroup) {

        loader = (AppletClassLoader) mThreadToLoaders.get(myGroup);
        
      }
      myGroup = myGroup.getParent();

    }

    if (null == loader) {
      SecurityManager security = System.getSecurityManager();
      if (null != security) {
	loader = ((AppletSecMgr) security).getClassloader();
      }
    }
    if (null == loader) {
      Debug.Print("Using fallback appletclassloader");
      loader = (AppletClassLoader) mThreadToLoaders.elements().nextElement();
    }
    Debug.Assert(loader != null, "Couldn't find AppletClassLoader");
    
    return loader;
  }

  public static AppletHost getCurrentAppletHost() {
    return getCurrentClassLoader().getAppletHost();
  }

  public static int getCurrentAppletHandle() {
    return getCurrentAppletHost().getNativeAppletHandle();
  }

  /**
   * The permission check runs before any field is set, so a refusal leaves nothing registered.
   * Registering in the thread table is what lets the applet's own threads find this loader.
   */
  private AppletClassLoader(AppletTagInfo tag, 
			     AppletHost appletHost) {

    SecurityManager securityManager = System.getSecurityManager();
    if (securityManager != null) {
      securityManager.checkCreateClassLoader();
    }
    
    mCodeBase = tag.mCodeBase;
    mJarFiles = null;
    mThreadGroup = new AppletThreadGroup(tag.mAppletName);
    mAppletHost = appletHost;
    mRefCount = 1;

    addToThreadTable();
    Debug.Print("Classloader codebase = " + mCodeBase.toString());
  }

  /**
   * Maps tag to loader and is created lazily by getInstance.
   */
  private static Hashtable mClassLoaders;

  /**
   * Maps thread group to loader and is created lazily by addToThreadTable.
   */
  private static Hashtable mThreadToLoaders;

  private AppletThreadGroup mThreadGroup;
  
  private AppletHost mAppletHost;

  private URL mCodeBase;

  private String[] mJarFiles;

  // entries of the fetched archives, by name
  private Hashtable mArchiveEntries = new Hashtable();

  /**
   * Number of getInstance callers still holding this loader.
   */
  private int mRefCount;

}
