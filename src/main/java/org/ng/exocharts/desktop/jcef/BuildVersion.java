/*
 * Exposes a fixed build identifier through a constant set once when the class loads.
 */
package org.ng.exocharts.desktop.jcef;

/** Build identifier. */
public final class BuildVersion {

    public static final String VERSION = load();

    private static String load() {
        return "1.11.44";
    }

    private BuildVersion() {
    }
}
