/*
 * A ThreadGroup subtype whose package-private constructor only passes the name through.
 */
package org.mozilla.os2.applet;

public class AppletThreadGroup extends ThreadGroup {

	AppletThreadGroup(String name) {
		super(name);
	}

}
