/*
 * Runs the whole plug-in end to end. start compiles the applets, writes their files and the page
 * into a temporary web root, serves it with Python's http.server and launches start.sh. A daemon
 * thread gathers every output line into lines. Each test then waits in await, or in awaitConsole,
 * which asks ConsoleDriver to print the console text, for the lines the applets and the native
 * library should produce. The output is never cleared, so tests may run in any order. The one
 * exception is stopsRestartsAndDestroys, which ends the browser and therefore carries the highest
 * @Order.
 */
package browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Each thing the plug-in does, as the start script runs it: a page served over http from 127.0.0.1,
 * the browser stand-in with its native library, the plug-in on the boot class path under its
 * security manager, and the sound-device stand-in. The applets in src/test/applets say what they
 * saw through showStatus, which the native library prints.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PluginTest {
    /**
     * Ref 1 is Probe, with an archive and parameters written in mixed case and with mixed quoting.
     * Ref 2 is Other, from codebase b. Missing points at codebase c, which is never created, and
     * Helper is a class that is not an Applet.
     */
    private static final String PAGE = "<html><body>\n"
            + "<applet code=\"Probe.class\" codebase=\"a\" archive=\"packed.jar\" name=\"probe\""
            + " width=\"200\" height=\"100\">\n"
            + "<param name=\"color\" value=\"red\"><PARAM NAME=size VALUE='3'>\n</applet>\n"
            + "<applet code=\"Other\" codebase=\"b\" name=\"other\" width=\"100\" height=\"50\">\n"
            + "<param name=\"color\" value=\"blue\">\n</applet>\n"
            + "<applet code=\"Missing\" codebase=\"c\" width=\"10\" height=\"10\"></applet>\n"
            + "<applet code=\"Helper\" codebase=\"d\" width=\"10\" height=\"10\"></applet>\n"
            + "</body></html>\n";

    private static Process server;
    private static Process browser;
    private static String site;
    /**
     * Shared with the reader thread and guarded by its own monitor. notifyAll wakes await as soon
     * as a line arrives.
     */
    private static final List<String> lines = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        Path www = Files.createTempDirectory("www");
        Path a = Files.createDirectory(www.resolve("a"));
        File[] applets = new File("src/test/applets").listFiles();
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", a.toString()));
        for (File applet : applets) {
            javac.add(applet.getPath());
        }
        ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0]));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(a.resolve("packed.jar")))) {
            jar.putNextEntry(new ZipEntry("Packed.class"));
            jar.write(Files.readAllBytes(a.resolve("Packed.class")));
            jar.putNextEntry(new ZipEntry("packed.txt"));
            jar.write("packed".getBytes());
        }
        // After this, Packed.class exists only inside packed.jar, so loading it proves the ARCHIVE
        // jar is used.
        Files.delete(a.resolve("Packed.class"));
        Files.writeString(a.resolve("res.txt"), "resource text\n");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png",
                a.resolve("dot.png").toFile());
        // 4000 bytes of 16-bit mono make 2000 frames. playsAudio later looks for sound-device
        // files of exactly 4000 and 6000 bytes.
        sound(a, "tone.wav", 4000, false, AudioFileFormat.Type.WAVE);
        sound(a, "tone.au", 6000, true, AudioFileFormat.Type.AU);
        // Copies the files into b and d but not into c, so the Missing tag cannot find its class.
        for (String copy : new String[] {"b", "d"}) {
            Files.createDirectory(www.resolve(copy));
            for (File file : a.toFile().listFiles()) {
                Files.copy(file.toPath(), www.resolve(copy).resolve(file.getName()));
            }
        }
        Files.writeString(www.resolve("page.html"), PAGE);
        // Removes sound-device files left by earlier runs, so the sizes and totals below reflect
        // this run only.
        for (File old : soundFiles()) {
            old.delete();
        }

        // Port 0 lets the server pick a free port. -u unbuffers its output, so the banner line
        // arrives at once.
        server = new ProcessBuilder("python3", "-u", "-m", "http.server", "0", "--bind", "127.0.0.1",
                "--directory", www.toString()).start();
        String serving = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Keeps the digits after " port " in the server's first line, for example "... port 41234
        // (...)" becomes "41234".
        site = "http://127.0.0.1:" + serving.replaceAll(".* port (\\d+) .*", "$1") + "/";

        ProcessBuilder start = new ProcessBuilder("./start.sh", site + "page.html")
                .redirectErrorStream(true);
        // These variables go to start.sh. They choose ConsoleDriver as the main class, add the
        // compiled test classes, and point ALSA at the stub configuration.
        start.environment().put("MAIN", "browser.ConsoleDriver");
        start.environment().put("BOOT_EXTRA", new File("target/test-classes").getAbsolutePath());
        start.environment().put("ALSA_CONFIG_PATH", new File("stubs/asound.conf").getAbsolutePath());
        browser = start.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(browser.getInputStream()))) {
                for (String line; null != (line = out.readLine()); ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (Exception e) {
                // the browser ended
            }
        });
        // A daemon thread, so a reader blocked on browser output does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    private static void sound(Path dir, String name, int bytes, boolean bigEndian,
            AudioFileFormat.Type type) throws Exception {
        AudioFormat format = new AudioFormat(8000, 16, 1, true, bigEndian);
        // Frame count is bytes / 2 because each 16-bit mono frame takes 2 bytes.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[bytes]), format,
                bytes / 2), type, dir.resolve(name).toFile());
    }

    @AfterAll
    static void stop() {
        // Forcible, because a failed test can leave the browser running; after
        // stopsRestartsAndDestroys it has already exited.
        browser.destroyForcibly();
        server.destroy();
    }

    /** Waits until the browser's output holds text, and returns that output. */
    private static String await(String text) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        synchronized (lines) {
            while (!String.join("\n", lines).contains(text)) {
                assertTrue(System.currentTimeMillis() < end, "no \"" + text + "\" in:\n"
                        + String.join("\n", lines));
                lines.wait(500);
            }
            return String.join("\n", lines);
        }
    }

    /** Waits until the Java Console holds text. */
    private static void awaitConsole(String text) throws Exception {
        // await("") returns the output at once. Each round sends "console" so ConsoleDriver prints
        // the console text into the output. This gives up to 60 rounds 500 ms apart, and the final
        // await then fails with the output if the text never appeared.
        for (int i = 0; i < 60 && !await("").contains(text); i++) {
            send("console");
            Thread.sleep(500);
        }
        await(text);
    }

    private static void send(String command) throws Exception {
        browser.getOutputStream().write((command + "\n").getBytes());
        browser.getOutputStream().flush();
    }

    /** The files that the sound-device stand-in wrote. */
    private static File[] soundFiles() {
        return new File("/tmp").listFiles((dir, name) -> name.startsWith("plugin-sound.raw"));
    }

    private static List<Long> sounds() {
        List<Long> sizes = new ArrayList<>();
        for (File file : soundFiles()) {
            sizes.add(file.length());
        }
        return sizes;
    }

    private static long soundWritten() {
        return sounds().stream().mapToLong(Long::longValue).sum();
    }

    @Test
    void startsThePlugin() throws Exception {
        awaitConsole("Java plugin is running");
        awaitConsole("JDK version is " + System.getProperty("java.version"));
    }

    @Test
    void describesTheTag() throws Exception {
        // The relative codebase "a" resolves against the page's directory to site + "a/".
        await("applet 1: show status bases " + site + "page.html " + site + "a/");
    }

    @Test
    void loadsAndRunsAppletsAndReportsFailures() throws Exception {
        await("applet 2: show status params");
        await("applet 1: show status start true");
        awaitConsole("Couldn't find Java class Missing");
        awaitConsole("CODE class is not an applet");
    }

    @Test
    void givesTheStub() throws Exception {
        await("applet 1: show status params red 3 null");
        await("applet 2: show status params blue");
        await("applet 1: resize to 120 x 80");
    }

    @Test
    void givesTheContext() throws Exception {
        await("applet 1: show document " + site + "next.html in _blank");
        await("applet 1: show status start true true 2");
    }

    @Test
    void loadsImages() throws Exception {
        await("applet 1: show status image 4x3 true");
    }

    @Test
    void playsAudio() throws Exception {
        await("applet 1: show status audio true");
        // Polls for up to 50 × 200 ms = 10 s until both clips' sound files exist.
        for (int i = 0; i < 50 && !(sounds().contains(4000L) && sounds().contains(6000L)); i++) {
            Thread.sleep(200);
        }
        assertTrue(sounds().contains(4000L) && sounds().contains(6000L), "played: " + sounds());
        await("applet 1: show status start");
        long looped = soundWritten();
        // A looping clip keeps writing, so the total must grow over 1.5 s.
        Thread.sleep(1500);
        assertTrue(soundWritten() > looped, "loop() stopped writing");
    }

    @Test
    void fetchesThroughTheUrlLayer() throws Exception {
        await("applet 1: show status url 14 text/plain true 14 r 2 o 9");
        await("applet 1: show status protocol java.net.MalformedURLException: unknown protocol");
        // The library's message for an unknown host.
        await("applet 1: show status unknown host java.io.IOException: Can't connect to "
                + "http://no-such-host.invalid/x");
        awaitConsole("Incompatible protocol 'nosuch'.");
        awaitConsole("bad host no-such-host.invalid");
        awaitConsole("Exception loading class: java.io.IOException");
    }

    @Test
    void loadsClassesAndResources() throws Exception {
        await("applet 1: show status loader helper Packed resource text packed " + site
                + "a/res.txt null");
        await("applet 1: show status thread probe");
    }

    @Test
    void keepsAppletsInTheSandbox() throws Exception {
        // Every one of the 12 attempts in Probe.attempt must be refused.
        await("applet 1: show status refused 0 1 2 3 4 5 6 7 8 9 10 11");
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopsRestartsAndDestroys() throws Exception {
        await("applet 1: show status start");
        send("stop");
        await("applet 1: show status stop");
        // Gives data already queued for the device time to drain before the size is taken, so the
        // next second must add nothing.
        Thread.sleep(1000);
        long stopped = soundWritten();
        Thread.sleep(1000);
        assertEquals(stopped, soundWritten(), "stop() left the loop playing");
        send("start");
        // The "\n" makes sure the start report directly follows the stop report.
        await("applet 1: show status stop\napplet 1: show status start");
        send("quit");
        // Closing standard input also ends ConsoleDriver's loop and the browser's command reader.
        browser.getOutputStream().close();
        await("applet 1: show status destroy");
        assertTrue(browser.waitFor(30, TimeUnit.SECONDS), "the browser did not end");
        assertEquals(0, browser.exitValue());
    }
}
