import java.applet.Applet;

/**
 * The tests' second applet, from another codebase.
 */
public class Other extends Applet {
    public void init() {
        showStatus("params " + getParameter("color"));
    }
}
