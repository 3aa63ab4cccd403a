// Stand-in for the renderer's texture copy path; the Canvas stand-in copies no textures, so nothing to report.
package io.galdeno.renderer;

public final class Texture {
    private Texture() {}

    public static String diagnosticoCopia() {
        return "";
    }
}
