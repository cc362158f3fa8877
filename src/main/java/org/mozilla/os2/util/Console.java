/*
 * Shows program output in one AWT window. The single Console, built on first request, redirects
 * System.out and System.err into its text area, and each print appends the text plus a newline.
 * Clear, Copy and Close buttons empty the area, copy its text to the system clipboard, or hide the
 * window. close() disposes the window and drops the instance, so the next request builds a fresh
 * one.
 */
package org.mozilla.os2.util;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class Console extends Frame {
    /**
     * Passes each byte chunk written to a print stream to the console as text, decoded with the
     * platform's default charset.
     */
    static class Stream extends OutputStream {
        private final Console console;

        public void write(byte b) throws IOException {
            write(new byte[] { b });
        }

        public void write(byte[] b) throws IOException {
            console.print(new String(b));
        }

        public void write(byte[] b, int off, int len) throws IOException {
            console.print(new String(b, off, len));
        }

        /**
         * A single write goes through write(byte) to print on its own, so that character is
         * followed by a newline.
         */
        public void write(int b) throws IOException {
            write(new Integer(b).byteValue());
        }

        Stream(Console c) {
            console = c;
        }
    }

    private static Console mConsole;

    private TextArea mTextArea;

    public void print(String inLine, String head) {
        mTextArea.append(inLine + "\n");
    }

    public void print(String inLine) {
        print(inLine, "");
    }

    /**
     * Synchronized so that concurrent first calls build only one window and install only one
     * redirect.
     */
    public synchronized static Console getConsole() {
        if (mConsole == null) {
            mConsole = new Console();
        }
        return mConsole;
    }

    public synchronized static void close() {
        if (mConsole != null) {
            mConsole.setVisible(false);
            mConsole.dispose();
            mConsole = null;
        }
    }

    private Console() {
        super("Java Console");
        // The redirect happens in the constructor, so just obtaining the console captures all
        // later output from both standard streams.
        System.setOut(new PrintStream(new Stream(this)));
        System.setErr(new PrintStream(new Stream(this)));
        mTextArea = new TextArea("", 18, 50, TextArea.SCROLLBARS_VERTICAL_ONLY);
        mTextArea.setEditable(false);
        add(mTextArea, BorderLayout.CENTER);

        // setup clear/copy/close buttons
        Panel bottom = new Panel( new FlowLayout(FlowLayout.LEFT) );
        {
            Button button = new Button( "Clear" );
            button.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e )
                {
                    mTextArea.setText( "" );
                }
            });
            bottom.add(button);
            button = new Button( "Copy" );
            button.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e )
                {
                    String text = mTextArea.getText();
                    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    StringSelection contents = new StringSelection(text);
                    // The selection also serves as the clipboard owner.
                    clipboard.setContents(contents, contents);
                }
            });
            bottom.add(button);
            button = new Button( "Close" );
            button.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e )
                {
                    // Hides the window without disposing it, so the instance and its text remain
                    // for later output.
                    setVisible( false );
                }
            });
            bottom.add(button);
        }

        add( bottom, BorderLayout.SOUTH );

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                setVisible(false);
            }});

        // Sizes the frame to fit the 18-row, 50-column text area and the button row.
        pack();
    }
}
