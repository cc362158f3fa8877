/*
 * Checks AppletSecMgr's decisions by calling its check methods directly; the manager is never
 * installed as the system security manager. asApplet runs a check through Caller, which is defined
 * by a fresh class loader, so the check sees a caller that is not the test's own class. Checks
 * made straight from the test pass, and the same checks through asApplet must throw
 * SecurityException.
 */
package org.mozilla.os2.applet;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class AppletSecMgrTest {
    private final AppletSecMgr mgr = new AppletSecMgr();

    /** Calls the check from a class of a class loader of its own, as applet code does. */
    public static class Caller implements Consumer<Runnable> {
        public void accept(Runnable check) {
            check.run();
        }
    }

    @SuppressWarnings("unchecked")
    private static void asApplet(Runnable check) throws Exception {
        // Defines only Caller itself from the parent's bytes. Every other name goes to the parent,
        // so Consumer and Runnable are shared and the cast at the call site works.
        ClassLoader loader = new ClassLoader(AppletSecMgrTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(Caller.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                try {
                    byte[] data = getParent().getResourceAsStream(name.replace('.', '/') + ".class")
                            .readAllBytes();
                    return defineClass(name, data, 0, data.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name);
                }
            }
        };
        ((Consumer<Runnable>) loader.loadClass(Caller.class.getName()).getDeclaredConstructor()
                .newInstance()).accept(check);
    }

    private void refused(Runnable check) {
        assertThrows(SecurityException.class, () -> asApplet(check));
    }

    @Test
    void leavesThePluginsOwnCodeAlone() throws Exception {
        mgr.checkRead("/etc/hostname");
        mgr.checkWrite("/tmp/x");
        mgr.checkDelete("/tmp/x");
        mgr.checkPropertyAccess("user.home");
        mgr.checkPackageAccess("sun.misc");
        mgr.checkListen(80);
        mgr.checkCreateClassLoader();
        assertNull(mgr.getSecurityContext());
    }

    @Test
    void refusesAppletCode() throws Exception {
        refused(() -> mgr.checkRead("/etc/hostname"));
        refused(() -> mgr.checkWrite("/tmp/x"));
        refused(() -> mgr.checkDelete("/tmp/x"));
        refused(() -> mgr.checkPackageAccess("sun.misc"));
        refused(() -> mgr.checkPackageAccess("org.mozilla.os2.util"));
        refused(() -> mgr.checkPackageDefinition("java.util"));
        refused(() -> mgr.checkListen(80));
        refused(() -> mgr.checkCreateClassLoader());
        // Package and port checks do not refuse everything: java.awt and port 8080 pass even for
        // applet code.
        asApplet(() -> mgr.checkPackageAccess("java.awt"));
        asApplet(() -> mgr.checkListen(8080));
        // property reads are refused when the applet's frame is two above the check's
        // (a lambda would add a frame)
        refused(new Runnable() {
            public void run() {
                mgr.checkPropertyAccess("user.home");
            }
        });
        // The extra readThroughPluginCode frame puts Caller three frames above the check, so this
        // read is allowed.
        asApplet(new Runnable() {
            public void run() {
                readThroughPluginCode();
            }
        });
    }

    private void readThroughPluginCode() {
        mgr.checkPropertyAccess("user.home");
    }

    @Test
    void connectsAppletsOnlyToTheirCodebaseHost() throws Exception {
        AppletClassLoader loader = AppletClassLoader.getInstance(
                new AppletTagInfo("http://127.0.0.2/p.html", "", "", "A", "net", 3), null);
        mgr.checkConnect("127.0.0.2", 80, loader);
        assertThrows(SecurityException.class, () -> mgr.checkConnect("localhost", 80, loader));
        // With a null loader the connection is not treated as an applet's and passes.
        mgr.checkConnect("localhost", 80, null);
        // While inCheck is set, the host rule is skipped.
        mgr.inCheck = true;
        mgr.checkConnect("localhost", 80, loader);
        mgr.inCheck = false;
        mgr.setNetworkLevel(AppletSecMgr.ANY);
        mgr.checkConnect("localhost", 80, loader);
        // NONE refuses even the applet's own host.
        mgr.setNetworkLevel(AppletSecMgr.NONE);
        assertThrows(SecurityException.class, () -> mgr.checkConnect("127.0.0.2", 80, loader));
    }
}
