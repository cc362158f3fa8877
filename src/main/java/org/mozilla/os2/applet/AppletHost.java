/*
 * Embeds one applet in a native frame and drives its life cycle on a thread in the applet's thread
 * group. start, stop and destroy only post INIT, START, STOP or DESTROY events, and run takes one
 * event per loop pass and calls the applet from that thread. The constructor gets the shared class
 * loader, starts the thread and posts INIT then START. Without a codebase no loader or thread is
 * created.
 */
package org.mozilla.os2.applet;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Dimension;

import org.mozilla.os2.util.Debug;
import org.mozilla.os2.util.SQueue;

import sun.awt.os2.WEmbeddedFrame;

public class AppletHost extends WEmbeddedFrame implements Runnable
{

  private static final int INIT = 1;
  private static final int START = 2;
  private static final int STOP = 3;
  private static final int DESTROY = 4;

  public int getNativeAppletHandle() {
    return mNativeRef;
  }
  
  public Applet getApplet() {
    return mApplet;
  }

  void start() {
    postEvent(START);
  }

  void stop() {
    postEvent(STOP);
  }

  /**
   * This cleans up the java side of the applet.
   */

  void destroy() {
    postEvent(DESTROY);
  }
  
  private void postEvent(int event) {
    mMsgQueue.enqueue(new Integer(event));
  }

  /**
   * @see Runnable
   */
  public void run() {
    // The loop ends after DESTROY or after a failed INIT.
    boolean quit = false;
    
    while (!quit) {

      switch (((Integer) mMsgQueue.dequeue()).intValue()) {
        
      case INIT: 
        { 
          Debug.Assert(mLastEvent == 0, "Unexpected INIT event");

	  mClassloader.initialize(mTagInfo);

          try {

	    // quit stays true if any step below throws, so a failed INIT ends the thread; it is
	    // cleared only after init() returns.
	    quit = true;

	    // All we need to do before dropping into the applet's own
	    // classes is to load and instantiate the applet class then
	    // fire up the java side of it.
	    

	    if (null == appletClass) {
	      appletClass = classForName("java.applet.Applet");  
	    }
	    

	    // This goes through ClassLoader.loadClass(String), which reaches the loader's loadClass
	    // with resolve false.
	    Class candidate = mClassloader.loadClass(mTagInfo.mCode);

	    // compat insurance
	    if (appletClass.isAssignableFrom(candidate)) {
	      // The class must be a subclass of Applet before it is instantiated through its
	      // no-argument constructor.
	      mApplet = (Applet) candidate.newInstance();
	    } else {
	      throw new Exception("CODE class is not an applet.");
	    }

	    // set up context & stub before the applet is initialized
	    mContext = AppletContext.getInstance(mTagInfo, mApplet);
	    mStub = new AppletStub(mTagInfo, mContext);
	    mApplet.setStub(mStub);
            mApplet.setSize(mSize);

	    add(mApplet, BorderLayout.CENTER);
	    pack();
	    
	    mApplet.init();
	    quit = false;

	    mLastEvent = INIT;
	    Debug.Print("Applet INIT processing a-okay");

	  } catch (ClassNotFoundException cnf) {

	    System.err.println("Couldn't find Java class " + mTagInfo.mCode);

	  } catch (InstantiationException ie) {

	    System.err.println("Couldn't instantiate object of class " + 
			       mTagInfo.mCode + " : " + ie);

	  } catch (IllegalAccessException access) {

	    System.err.println("Couldn't access constructor for " + 
			       mTagInfo.mCode);

	  } catch (Exception trash) {

	    // this is probably redundant, but I want to avoid hard-to-trace
	    // exit()s
	    System.err.println("Exception during applet init: " + trash);

	  }
	}
          break;
          
	case START:
	  // START is expected after INIT or STOP. The stub turns active before start() runs, so
	  // isActive is true during start.
	  Debug.Assert((mLastEvent == INIT) || (mLastEvent == STOP),
		       "Unexpected START event");

	  mStub.setActive(true);
	  mApplet.start();
	  setVisible(true);
	  mApplet.setVisible(true);
	  
	  mLastEvent = START;
	break;

	case STOP:

	  Debug.Assert(mLastEvent == START, "Unexpected STOP event");

	  // The reverse of START: the applet is hidden first, then stopped, and the stub turns
	  // inactive last.
	  mApplet.setVisible(false);
	  setVisible(false);
	  mApplet.stop();
	  mStub.setActive(false);
	  mLastEvent = STOP;

	break;

	case DESTROY:
	  Debug.Assert(mLastEvent == STOP, "Unexpected DESTROY event");

	  mApplet.destroy();
	  // mLastEvent is DESTROY only if reallyDestroy already ran, so cleanup is not repeated.
	  if (DESTROY != mLastEvent) {
	    reallyDestroy();
	  }
	  quit = true;
	break;

      }
    }
  }

  /**
   * Releases the frame, removes the applet from the shared context and lowers the loader's
   * reference count. Setting DESTROY marks the cleanup as done.
   */
  void reallyDestroy() {
    // frames
    remove(mApplet);
    dispose();

    // cache
    mContext.clearApplet(mTagInfo);
    mContext = null;
    
    // classloader
    mClassloader.clearApplet(mTagInfo);
    mClassloader = null;

    mLastEvent = DESTROY;
  }

  public Dimension getMinimumSize() {
    return mSize;
  }

  public Dimension getPreferredSize() {
    return mSize;
  }

  /**
   * Turns the checked exception into an error so callers need no try block.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  /**
   * At this level, we create the thread group, and spawn the applet's 
   * main thread.
   */
  AppletHost(AppletTagInfo tag, 
                        int nativeRef,
                        int mozInfo,
                        int width, int height) {
    
    super(mozInfo);

    
    setVisible(false);
    mSize = new Dimension(width, height);
    setSize(mSize);
    setLayout(new BorderLayout());

    mNativeRef = nativeRef;
    mTagInfo = tag;
    
    mMsgQueue = new SQueue();

    if (null == mTagInfo.mCodeBase) {
      System.err.println("Can't start applet: can't find codebase.");
    } else {

      mClassloader = AppletClassLoader.getInstance(mTagInfo,
                                                       this);
      // Because the thread is started in the loader's group, getCurrentClassLoader finds this
      // loader from any thread the applet creates under it.
      new Thread(mClassloader.getThreadGroup(), 
                 this, 
                 mTagInfo.mAppletName + "-AppletMain").start();
      postEvent(INIT);
      postEvent(START);
    }
  }

  /**
   * Class of java.applet.Applet, looked up on the first INIT.
   */
  private static Class appletClass;

  private int mNativeRef;

  private Applet mApplet;

  private AppletContext mContext;

  // The tag info is used for codebase, appletname, etc.
  private AppletTagInfo mTagInfo;

  private AppletStub mStub;
  
  private AppletClassLoader mClassloader;
  
  private SQueue mMsgQueue;

  /**
   * Serves as both the minimum and preferred size, so pack() keeps the tag's width and height.
   */
  private Dimension mSize;

  // last processed event, one of INIT, START, STOP, DESTROY
  private int mLastEvent;

}
