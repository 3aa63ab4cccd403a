// Stand-in for the device's GPU queries: answers come from the system properties gpu.renderer, gpu.vendor, gpu.vulkan and gpu.vulkan.extensions.
package io.galdeno.core;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GPUHelper {
    public static final int VK_API_VERSION_1_3 = vkMakeVersion(1, 3, 0);

    private static final Pattern ADRENO = Pattern.compile("Adreno\\D*(\\d+)");

    private GPUHelper() {}

    public static String glGetRenderer(Context ctx) {
        return System.getProperty("gpu.renderer", "Adreno (TM) 650");
    }

    public static String glGetVendor(Context ctx) {
        return System.getProperty("gpu.vendor", "Qualcomm");
    }

    /** Packed Vulkan version of gpu.vulkan ("major.minor.patch"); 0 when absent or unreadable. */
    public static int vkGetApiVersion() {
        String[] p = System.getProperty("gpu.vulkan", "1.1.128").trim().split("\\.");
        try {
            return vkMakeVersion(Integer.parseInt(p[0]), p.length > 1 ? Integer.parseInt(p[1]) : 0,
                    p.length > 2 ? Integer.parseInt(p[2]) : 0);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Comma-separated gpu.vulkan.extensions; null without Vulkan. */
    public static String[] vkGetDeviceExtensions() {
        if (vkGetApiVersion() <= 0) return null;
        String s = System.getProperty("gpu.vulkan.extensions", "VK_KHR_swapchain,VK_KHR_maintenance1").trim();
        return s.isEmpty() ? new String[0] : s.split("\\s*,\\s*");
    }

    public static int vkVersionMajor(int v) {
        return v >>> 22;
    }

    public static int vkVersionMinor(int v) {
        return (v >>> 12) & 0x3FF;
    }

    public static int vkVersionPatch(int v) {
        return v & 0xFFF;
    }

    /** The model number of an Adreno renderer ("Adreno (TM) 650" gives 650), else -1. */
    public static int getAdrenoModelId(Context ctx) {
        Matcher m = ADRENO.matcher(glGetRenderer(ctx));
        try {
            return m.find() ? Integer.parseInt(m.group(1)) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int vkMakeVersion(int major, int minor, int patch) {
        return major << 22 | minor << 12 | patch;
    }
}
