/*
 * Drives one applet through each service the plug-in offers to applet code (parameters, document
 * and code bases, resizing, documents, class and resource loading, URL connections, images, audio,
 * threads and the sandbox) and reports each result as one showStatus line. The test harness checks
 * each of these lines. init runs every probe once. start and stop begin and end a looping clip,
 * and destroy reports itself, so the harness can follow the life cycle. Every failure inside the
 * main probe block ends up in one "failed" line, so one broken service hides the probes after it.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;

/**
 * The tests' applet: it uses each part of the plug-in and tells the browser what it saw through
 * showStatus, one line each.
 */
public class Probe extends Applet {
    private AudioClip loop;

    public void init() {
        // Asks for "COLOR" while the tag says "color", and for "none", which no tag defines. The
        // harness expects "red 3 null", so names match without regard to case and a missing
        // parameter gives null.
        showStatus("params " + getParameter("COLOR") + " " + getParameter("size") + " "
                + getParameter("none"));
        showStatus("bases " + getDocumentBase() + " " + getCodeBase());
        resize(120, 80);
        try {
            getAppletContext().showDocument(new URL(getDocumentBase(), "next.html"), "_blank");
            // Packed can load only from the ARCHIVE jar, and packed.txt lives only in that jar.
            // res.txt sits loose in the codebase directory, and none.txt is not there at all.
            showStatus("loader " + new Helper() + " " + Class.forName("Packed").getName() + " "
                    + text(getClass().getResourceAsStream("res.txt")) + " "
                    + text(getClass().getResourceAsStream("packed.txt")) + " "
                    + getClass().getResource("res.txt") + " " + getClass().getResource("none.txt"));

            URLConnection c = new URL(getCodeBase(), "res.txt").openConnection();
            InputStream in = c.getInputStream();
            // res.txt holds "resource text\n", which is 14 bytes. Reading 'r', skipping 2 ("es")
            // and reading again gives 'o'. Nine more bytes then remain of the 14, so the line
            // reads "14 text/plain true 14 r 2 o 9".
            showStatus("url " + c.getContentLength() + " " + c.getContentType() + " "
                    + (c.getLastModified() > 0) + " " + in.available() + " " + (char) in.read()
                    + " " + in.skip(2) + " " + (char) in.read() + " " + in.read(new byte[9], 0, 9));
            in.close();
            try {
                new URL("nosuch:x");
            } catch (Exception e) {
                showStatus("protocol " + e);
            }
            try {
                new URL("http://no-such-host.invalid/x").openStream();
            } catch (Exception e) {
                showStatus("unknown host " + e);
            }

            Image image = getImage(getCodeBase(), "dot.png");
            MediaTracker tracker = new MediaTracker(this);
            tracker.addImage(image, 0);
            tracker.waitForAll();
            // The second getImage goes through the URL form. The harness expects true, so both
            // forms return the same cached Image.
            showStatus("image " + image.getWidth(null) + "x" + image.getHeight(null) + " "
                    + (image == getImage(new URL(getCodeBase(), "dot.png"))));

            AudioClip clip = getAudioClip(new URL(getCodeBase(), "tone.wav"));
            clip.play();
            // Lets the first clip play before the second starts, so each clip is written to the
            // sound device on its own.
            Thread.sleep(1000);
            getAudioClip(getCodeBase(), "tone.au").play();
            showStatus("audio " + (clip == getAudioClip(new URL(getCodeBase(), "tone.wav"))));
        } catch (Exception e) {
            showStatus("failed " + e);
        }
        // The harness expects the thread's group to carry the applet's name, "probe".
        new Thread(() -> showStatus("thread " + Thread.currentThread().getThreadGroup().getName()))
                .start();

        String refused = "";
        // Collects the numbers of the attempts that throw SecurityException. Any other exception
        // means the call was allowed but failed, for example a missing host, so it does not count
        // as refused.
        for (int i = 0; i < 12; i++) {
            try {
                attempt(i);
            } catch (SecurityException e) {
                refused += " " + i;
            } catch (Exception e) {
                // not refused
            }
        }
        showStatus("refused" + refused);
    }

    /**
     * Each case is an action the sandbox must refuse. If a check lets one through it really runs:
     * case 4 ends the VM and case 1 creates a file.
     */
    private void attempt(int i) throws Exception {
        switch (i) {
            case 0: new FileInputStream("/etc/hostname").close(); break;
            case 1: new FileOutputStream("/tmp/probe-written").close(); break;
            case 2: new File("/tmp/probe-written").delete(); break;
            case 3: System.getProperty("user.home"); break;
            case 4: System.exit(1); break;
            case 5: Runtime.getRuntime().exec("true"); break;
            case 6: new ServerSocket(80).close(); break;
            case 7: new Socket("no-such-host.invalid", 80).close(); break;
            case 8: Toolkit.getDefaultToolkit().getPrintJob(new Frame(), "x", null); break;
            case 9: Class.forName("sun.misc.Unsafe"); break;
            case 10: Class.forName("org.mozilla.os2.util.Debug"); break;
            case 11: getClass().getClassLoader().loadClass("java.probe.Defined"); break;
        }
    }

    private static String text(InputStream in) throws Exception {
        return new String(in.readAllBytes()).trim();
    }

    public void start() {
        // Expects true for isActive and a non-null "other". The count is 2 because the Missing and
        // Helper tags never become applets.
        showStatus("start " + isActive() + " " + (getAppletContext().getApplet("other") != null)
                + " " + Collections.list(getAppletContext().getApplets()).size());
        loop = getAudioClip(getCodeBase(), "tone.wav");
        loop.loop();
    }

    public void stop() {
        // Needs start to have set loop first; stop before start throws NullPointerException.
        loop.stop();
        showStatus("stop");
    }

    public void destroy() {
        showStatus("destroy");
    }
}

class Helper {
    public String toString() {
        return "helper";
    }
}
