/**
 * Served only inside the ARCHIVE jar of the tests' applet.
 */
public class Packed {
}
