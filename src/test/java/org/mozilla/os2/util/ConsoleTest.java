/*
 * Tests the Java Console window: that it captures System.out and System.err, what its Copy, Clear
 * and Close buttons and the window's close box do, and that Console.close disposes it. It also
 * tests that Debug.Print writes only while mTraceOn is set and that Debug.Assert throws Error on
 * false. restore resets the shared static state after each test.
 */
package org.mozilla.os2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConsoleTest {
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;

    /**
     * Console.getConsole takes over System.out and System.err, so both are put back. Closing the
     * console makes the next test start with a fresh one.
     */
    @AfterEach
    void restore() {
        Console.close();
        Debug.mTraceOn = false;
        System.setOut(out);
        System.setErr(err);
    }

    private static String text(Console console) {
        return ((TextArea) console.getComponent(0)).getText();
    }

    /**
     * Finds the button by label in the panel at component 1 and dispatches the action event to it
     * directly.
     */
    private static void press(Console console, String label) {
        for (Component button : ((Panel) console.getComponent(1)).getComponents()) {
            if (((Button) button).getLabel().equals(label)) {
                button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, label));
            }
        }
    }

    @Test
    void consoleTakesTheOutputAndItsButtonsWork() throws Exception {
        Console console = Console.getConsole();
        System.out.println("to out");
        System.err.println("to err");
        assertTrue(text(console).contains("to out") && text(console).contains("to err"));

        console.setVisible(true);
        press(console, "Copy");
        assertEquals(text(console), Toolkit.getDefaultToolkit().getSystemClipboard()
                .getData(DataFlavor.stringFlavor));
        press(console, "Clear");
        assertEquals("", text(console));
        press(console, "Close");
        assertFalse(console.isVisible());
        console.setVisible(true);
        // The close box only hides the window; it stays displayable, unlike after Console.close.
        console.dispatchEvent(new WindowEvent(console, WindowEvent.WINDOW_CLOSING));
        assertFalse(console.isVisible());
        assertTrue(console.isDisplayable());

        Console.close();
        assertFalse(console.isDisplayable());
        assertNotSame(console, Console.getConsole());
    }

    @Test
    void debugPrintsOnlyWhileTracingAndAssertThrows() {
        // With tracing off, no displayable Console frame must appear.
        Debug.Print("hidden");
        for (Frame frame : Frame.getFrames()) {
            assertFalse(frame.isDisplayable() && frame instanceof Console);
        }
        Debug.mTraceOn = true;
        Debug.Print("shown");
        // Exactly "shown\n" because restore closed the earlier console, so this one starts empty.
        assertEquals("shown\n", text(Console.getConsole()));

        Debug.Assert(true, "kept");
        Error error = assertThrows(Error.class, () -> Debug.Assert(false, "broken"));
        assertEquals("Assertion failed: broken", error.getMessage());
    }
}
