package browser;

import java.awt.Frame;
import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import org.mozilla.os2.util.Console;

/**
 * Runs the browser stand-in for the tests, on the boot class path beside it. A line "console" on
 * standard input prints the Java Console's text; every other line goes on to the browser.
 */
public class ConsoleDriver {
    public static void main(String[] args) throws Exception {
        PrintStream out = System.out;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        PipedOutputStream toBrowser = new PipedOutputStream();
        System.setIn(new PipedInputStream(toBrowser));
        new Thread(() -> {
            try {
                Browser.main(args);
            } catch (Exception e) {
                e.printStackTrace(out);
            }
        }).start();
        String line;
        while (null != (line = in.readLine())) {
            if (line.equals("console")) {
                for (Frame frame : Frame.getFrames()) {
                    if (frame instanceof Console && frame.isDisplayable()) {
                        out.println(((TextArea) frame.getComponent(0)).getText());
                    }
                }
                out.flush();
            } else {
                toBrowser.write((line + "\n").getBytes());
                toBrowser.flush();
            }
        }
        toBrowser.close();
    }
}
