/*
 * Tests how AppletTagInfo resolves the codebase against the page URL, cleans CODE and numbers
 * unnamed applets, and which fields its equality depends on. Also tests that AppletHost reports a
 * tag with no codebase on System.err. Also tests that AppletContext shares one context between
 * tags with the same last argument and renames a repeated applet name.
 */
package org.mozilla.os2.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class AppletTagInfoTest {
    @Test
    void tagResolvesCodebaseStripsClassAndNamesUnnamedApplets() {
        AppletTagInfo tag = new AppletTagInfo("http://example.org/dir/page.html", "classes", "",
                "pkg.Main.class", "", 1);
        // A relative codebase resolves against the page's directory and gains a trailing slash.
        // "/top" resolves against the host root, and an absolute URL is kept. A trailing ".class"
        // is cut from CODE.
        assertEquals("http://example.org/dir/classes/", tag.mCodeBase.toString());
        assertEquals("http://example.org/top/", new AppletTagInfo("http://example.org/dir/page.html",
                "/top", "", "Main", "root", 1).mCodeBase.toString());
        assertEquals("http://other.org/lib/", new AppletTagInfo("http://example.org/dir/page.html",
                "http://other.org/lib", "", "Main", "absolute", 1).mCodeBase.toString());
        assertEquals("pkg.Main", tag.mCode);
        assertTrue(tag.mAppletName.startsWith("Applet_"));
        int number = Integer.parseInt(tag.mAppletName.substring("Applet_".length()));

        AppletTagInfo same = new AppletTagInfo("http://example.org/dir/other.html", "classes/", "",
                "Other", "", 1);
        // Unnamed tags take consecutive numbers, so this holds only if no other unnamed tag is
        // built in between.
        assertEquals("Applet_" + (number + 1), same.mAppletName);
        assertEquals("Other", same.mCode);
        // Equal despite a different page, code and name: "classes" and "classes/" resolve to the
        // same codebase and both tags share the last argument 1. The next two comparisons change
        // only that argument or only the codebase.
        assertEquals(tag, same);
        assertEquals(tag.hashCode(), same.hashCode());
        assertNotEquals(tag, new AppletTagInfo("http://example.org/dir/page.html", "classes", "",
                "Main", "named", 2));
        assertNotEquals(tag, new AppletTagInfo("http://example.org/dir/page.html", "", "",
                "Main", "named", 1));
    }

    @Test
    void hostReportsAMissingCodebase() {
        // A relative page URL cannot be resolved, so the codebase is null.
        AppletTagInfo tag = new AppletTagInfo("page.html", "", "", "Main", "lost", 1);
        assertNull(tag.mCodeBase);
        PrintStream err = System.err;
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        // Captures System.err so the report can be compared; the finally restores it even if
        // construction throws.
        System.setErr(new PrintStream(report, true));
        try {
            new AppletHost(tag, 1, 0, 10, 10).dispose();
        } finally {
            System.setErr(err);
        }
        assertEquals("Can't start applet: can't find codebase.", report.toString().trim());
    }

    @Test
    void contextRenamesARepeatedNameAndFindsEachApplet() {
        Applet first = new Applet();
        Applet second = new Applet();
        AppletTagInfo one = new AppletTagInfo("http://example.org/p.html", "a", "", "A", "same", 7);
        AppletTagInfo two = new AppletTagInfo("http://example.org/p.html", "b", "", "B", "same", 7);
        AppletContext context = AppletContext.getInstance(one, first);
        assertSame(context, AppletContext.getInstance(two, second));
        // The second "same" on the shared context is renamed, and each applet stays reachable
        // under its own name.
        assertEquals("same_D", two.mAppletName);
        assertSame(first, context.getApplet("same"));
        assertSame(second, context.getApplet("same_D"));
        assertEquals(2, Collections.list(context.getApplets()).size());
    }
}
