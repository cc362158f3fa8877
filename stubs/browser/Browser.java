/*
 * Finds APPLET and PARAM tags with a regular expression rather than an HTML parser, so tags inside
 * HTML comments or scripts still count here, whereas a browser skips them.
 */
package browser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the web browser that hosts the plug-in. It reads one page, starts the plug-in as
 * the browser did, hands each applet's PARAM tags to the native library (npjvm110.c) and builds
 * an AppletTagInfo and an AppletHost for the n-th APPLET tag, with n as the applet's ref. Then it
 * reads commands from standard input: "stop" stops every applet, "start" starts them again, and
 * "quit" or the end of input stops and destroys them and closes the Java Console.
 */
public class Browser {
    private static final Pattern TAG = Pattern.compile("<(/?)(applet|param)\\b([^>]*)>",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");

    private static native void mozSetParameter(int ref, String name, String value);

    public static void main(String[] args) throws Exception {
        String pageUrl = args[0];
        String page = new String(new URL(pageUrl).openStream().readAllBytes(), "ISO-8859-1");

        Method initClasses = Class.forName("org.mozilla.os2.util.Setup")
                .getDeclaredMethod("initClasses");
        initClasses.setAccessible(true);
        initClasses.invoke(null);

        List<Map<String, String>> applets = new ArrayList<>();
        Matcher tag = TAG.matcher(page);
        boolean inApplet = false;
        while (tag.find()) {
            Map<String, String> attributes = attributes(tag.group(3));
            if (tag.group(2).equalsIgnoreCase("param")) {
                if (inApplet && attributes.containsKey("name")) {
                    mozSetParameter(applets.size(), attributes.get("name"),
                            attributes.getOrDefault("value", ""));
                }
            } else {
                inApplet = tag.group(1).isEmpty();
                if (inApplet) {
                    applets.add(attributes);
                }
            }
        }

        Class<?> tagInfo = Class.forName("org.mozilla.os2.applet.AppletTagInfo");
        Constructor<?> tagConstructor = tagInfo.getConstructor(String.class, String.class,
                String.class, String.class, String.class, int.class);
        Constructor<?> hostConstructor = Class.forName("org.mozilla.os2.applet.AppletHost")
                .getDeclaredConstructor(tagInfo, int.class, int.class, int.class, int.class);
        hostConstructor.setAccessible(true);
        List<Object> hosts = new ArrayList<>();
        for (int n = 1; n <= applets.size(); n++) {
            Map<String, String> a = applets.get(n - 1);
            Object info = tagConstructor.newInstance(pageUrl, a.getOrDefault("codebase", ""),
                    a.getOrDefault("archive", ""), a.getOrDefault("code", ""),
                    a.getOrDefault("name", ""), 1);
            hosts.add(hostConstructor.newInstance(info, n, 0,
                    Integer.parseInt(a.getOrDefault("width", "0")),
                    Integer.parseInt(a.getOrDefault("height", "0"))));
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        boolean running = true;
        String command;
        while (null != (command = in.readLine()) && !(command = command.trim()).equals("quit")) {
            if (command.equals("stop") && running || command.equals("start") && !running) {
                running = !running;
                call(hosts, command);
            }
        }
        if (running) {
            call(hosts, "stop");
        }
        call(hosts, "destroy");
        Class.forName("org.mozilla.os2.util.Console").getMethod("close").invoke(null);
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new HashMap<>();
        Matcher attribute = ATTRIBUTE.matcher(text);
        while (attribute.find()) {
            // Attribute values keep character references such as &amp; exactly as written in this
            // stub, whereas an HTML browser decodes them before the plug-in sees the value.
            String value = attribute.group(2) != null ? attribute.group(2)
                    : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
            attributes.put(attribute.group(1).toLowerCase(), value);
        }
        return attributes;
    }

    private static void call(List<Object> hosts, String name) throws Exception {
        for (Object host : hosts) {
            Method method = host.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(host);
        }
    }
}
