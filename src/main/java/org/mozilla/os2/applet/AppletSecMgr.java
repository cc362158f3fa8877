package org.mozilla.os2.applet;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AllPermission;

/**
 * Security Manager for (for the moment) the mozilla applet plugin.
 */
public class AppletSecMgr extends SecurityManager
{
  public static final int NONE = 1;
  public static final int HOST = 2;
  public static final int ANY = 3;

  public static final int READ = 1;
  public static final int WRITE = 2;

  public AppletSecMgr() {

    // by default only connections back to the codebase host are allowed
    setNetworkLevel(HOST);

  }

  void setNetworkLevel(int level) {
    mNetworkLevel = level;
  }

  /**
   * Set while a check looks up hosts, so that the lookups' own checks pass.
   */
  protected boolean inCheck;

  /**
   * The stack depth of the nearest method of applet code, depth 0 being the check method that
   * asks; -1 when there is none, or when the caller holds every permission (the JDK's own
   * privileged blocks).
   */
  protected int classLoaderDepth() {
    // [0] is this method, [1] the check method that asks
    Class[] context = getClassContext();
    int index = appletFrame(context);
    return index < 0 ? -1 : index - 1;
  }

  /**
   * The class loader of the nearest method of applet code, or null as for classLoaderDepth.
   */
  protected ClassLoader currentClassLoader() {
    Class[] context = getClassContext();
    int index = appletFrame(context);
    return index < 0 ? null : context[index].getClassLoader();
  }

  protected boolean inClassLoader() {
    return null != currentClassLoader();
  }

  /**
   * Applet code is code whose class loader is neither the system class loader nor one of its
   * ancestors.
   */
  private int appletFrame(Class[] context) {
    try {
      checkPermission(new AllPermission());
      return -1;
    } catch (SecurityException e) {
      // not privileged, so look at the stack
    }
    ClassLoader system = ClassLoader.getSystemClassLoader();
    for (int i = 0; i < context.length; i++) {
      ClassLoader loader = context[i].getClassLoader();
      ClassLoader ancestor = system;
      while (null != ancestor && ancestor != loader) {
        ancestor = ancestor.getParent();
      }
      if (null != loader && null == ancestor) {
        return i;
      }
    }
    return -1;
  }

  AppletClassLoader getClassloader() {
    return (AppletClassLoader) currentClassLoader();
  }

  boolean isAppletCode() {
    return inClassLoader();
  }

  public Object getSecurityContext() {
    return getClassloader();
  }

  /**
   *   This is included as a utility function for actual checkAccess methods,
   *   since we allow a certain amount of leeway within a 
   *   classloader's threadgroup.
   */
  protected boolean accessThreads(ThreadGroup other) {
    return getClassloader().getThreadGroup().parentOf(other);
  }

  public void checkAccess(Thread t) {
    switch (classLoaderDepth()) {
    case 3:
      if (!accessThreads(t.getThreadGroup())) {
	throw new SecurityException("checkAccess-Thread");
      }
    break;
    default:
      // allow
    }
  }
  public void checkAccess(ThreadGroup g) {
    switch (classLoaderDepth()) {
    case 4:
      if (!accessThreads(g)) {
	throw new SecurityException("checkAccess-ThreadGroup");
      }
    break;
    default:
      // allow
    }
  }

  public ThreadGroup getThreadGroup() {
    ThreadGroup retVal = null;

    AppletClassLoader cl = getClassloader();
    if (null != cl) {
      retVal = cl.getThreadGroup();
    }

    if (null == retVal) {
      retVal = super.getThreadGroup();
    }

    return retVal;
  }

  public void checkRead(FileDescriptor fd) {
    // all stdin/stdout/stderr access should go through FileDescriptor
    // which is centralized through here, but ATM i don't know about
    // specific things like jvm's stderr/stdout, so we'll remain
    // restrictive.
    throw new SecurityException("checkRead FD");
  }

  public void checkRead(String filename) {
    if (isAppletCode()) {
      if (!checkLocalAccess(filename, READ)) {
	throw new SecurityException("checkRead: " + filename);
      }
    }
  }

  public void checkRead(String filename, Object context) {
    // "null context" is just a magic value for 'internal' use.
    if (null != context) {
      if (!checkLocalAccess(filename, READ)) {
	throw new SecurityException("checkRead: " + filename);
      }
    }
  }

  public void checkWrite(FileDescriptor fd) {
    // see above
    throw new SecurityException("checkWrite FD");
  }
 
  public void checkWrite(String filename) {
    if (isAppletCode()) {
      if (!checkLocalAccess(filename, WRITE)) {
	throw new SecurityException("checkWrite: " + filename);
      }
    }
  }

  public void checkDelete(String filename) {
    if (isAppletCode()) {
      if (!checkLocalAccess(filename, WRITE)) {
	throw new SecurityException("checkDelete: " + filename);
      }
    }
  }

  /**
   * The native stuff that local access routes through, when it exists...
   */
  boolean checkLocalAccess(String filename, int mode) {
    return false;
  }

  public void checkConnect(String host, int port) {
    checkConnect(host, port, getSecurityContext());
  }

  public void checkConnect(String host, int port, Object context) {
    // a null context means this isn't applet code, so access is granted; so are the host
    // lookups made while inCheck is set
    if (null != context && !inCheck) {
      
      switch (mNetworkLevel) {
      case NONE:
        throw new SecurityException("checkConnect (network none)");
      case HOST:
        // only the codebase host, by name or by address
        AppletClassLoader loader = (AppletClassLoader) context;
        String codehost = loader.getCodeBase().getHost();
        inCheck = true;
        try {
          if (!codehost.equals(host)) {
            InetAddress requested = InetAddress.getByName(host);
            InetAddress allowed = InetAddress.getByName(codehost);
            if (!requested.equals(allowed)) {
              throw new SecurityException("checkConnect: " + host);
            }
	  }
        } catch (UnknownHostException una) {
          throw new SecurityException("checkConnect: bad host " + host);
        } finally {
          inCheck = false;
        }
      break;
      case ANY:
      break;
      }
    }
  }

  public void checkListen(int port) {
    if (isAppletCode()) {
      // privileged ports are off limits
      if (port < 1024) {
	throw new SecurityException("checkListen");
      }
    }
  }

  public void checkAccept(String host, int port) {
    if (isAppletCode()) {
      // privileged ports are off limits
      if (port < 1024) {
        throw new SecurityException("checkAccept");
      }
    }
    checkConnect(host, port);
  }

  public void checkMulticast(InetAddress maddr) {
    // multicast is never allowed
    throw new SecurityException("checkMulticast#1");
  }

  public void checkMulticast(InetAddress maddr, byte ttl) {
    throw new SecurityException("checkMulticast#2");
  }

  public void checkPackageAccess(String pkg) {
    if (isAppletCode()) {
      pkg = pkg.toLowerCase();
      if (pkg.startsWith("sun.") || pkg.startsWith("org.mozilla.os2.")) {
	throw new SecurityException("checkPackageAccess: " + pkg);
      }
    }
  }

  public void checkPackageDefinition(String pkg) {
    if (isAppletCode()) {
      pkg = pkg.toLowerCase();
      if (pkg.startsWith("sun.") 
          || pkg.startsWith("java.")
          || pkg.startsWith("org.mozilla.os2.")) {
	throw new SecurityException("checkPackageDefinition: " + pkg);
      }
    }
  }

  public void checkMemberAccess(Class clazz, int memberType) {
    AppletClassLoader loader = getClassloader();
    if (null != loader && classLoaderDepth() <= 3) {
      if (loader != clazz.getClassLoader()) {
	throw new SecurityException("checkMemberAccess");
      }
    }
  }

  public void checkCreateClassLoader() {
    if (isAppletCode()) {
      // what about classloaders that support signed applets?
      throw new SecurityException("checkCreateClassLoader");
    }
  }

  public void checkExit(int status) {
    throw new SecurityException("checkExit");
  }

  public void checkExec(String cmd) {
    throw new SecurityException("checkExec: " + cmd);
  }

  public void checkLink(String lib) {
    switch (classLoaderDepth()) {
    case 3:
    case 2:
    break;
    default:
      return;
    }
    throw new SecurityException("checkLink: " + lib);
  }

  public void checkPrintJobAccess() {
    // print jobs are never allowed
    throw new SecurityException("checkPrintJobAccess");
  }

  public void checkSystemClipboardAccess() {
    throw new SecurityException("checkSystemClipboardAccess");
  }

  public void checkAwtEventQueueAccess() {
    throw new SecurityException("checkAwtEventQueueAccess");
  }

  public void checkSetFactory() {
    throw new SecurityException("checkSetFactory");
  }
  
  public void checkSecurityAccess(String target) {
    // set-up a scheme like with accessThreads?
    if (isAppletCode()) {
      throw new SecurityException("checkSecurityAccess");
    }
  }

  public void checkPropertiesAccess() {
    switch (classLoaderDepth()) {
    case 2:
      throw new SecurityException("checkPropertiesAccess");
    default:
    }
  }

  public void checkPropertyAccess(String key) {
    switch (classLoaderDepth()) {
    case 2:
      throw new SecurityException("checkPropertyAccess");
    default:
    }
  }

  public boolean checkTopLevelWindow(Object window) {
    boolean retVal = true;
    if (isAppletCode()) {
      retVal = false;
    }
    return retVal;
  }

  private int mNetworkLevel;

}
