// Stand-in for the renderer's GPU image path; the Canvas stand-in has none, so nothing to report.
package io.galdeno.renderer;

public final class GPUImage {
    private GPUImage() {}

    public static String diagnosticoImagenes() {
        return "";
    }
}
