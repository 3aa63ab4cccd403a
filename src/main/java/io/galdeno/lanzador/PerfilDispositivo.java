package io.galdeno.lanzador;

import android.app.ActivityManager;
import android.content.Context;

import io.galdeno.container.GraphicsDrivers;
import io.galdeno.core.GPUHelper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decide si el equipo se considera de gama baja y que traductor D3D se usa por defecto.
 */
public abstract class PerfilDispositivo {

    /**
     * Reads the core count after "mp" or "mc", with optional spaces. For example, "mali-g52 mc2"
     * gives 2.
     */
    private static final Pattern NUCLEOS = Pattern.compile("(?:mp|mc)\\s*(\\d+)");

    /** Gama baja: hasta 4 GB de RAM o una GPU floja. */
    public static boolean esGamaBaja(Context context) {
        // 4294967296 bytes is 4 × 1024³, and the bound is inclusive. A weak GPU makes the device
        // low-end whatever its RAM.
        return ramTotal(context) <= 4294967296L
                || gpuDebil(GPUHelper.glGetRenderer(context));
    }

    /** Gama muy baja: hasta 3 GB de RAM o una GPU floja. */
    public static boolean esGamaMuyBaja(Context context) {
        // 3221225472 bytes is 3 × 1024³. Every device matching this also matches esGamaBaja.
        return ramTotal(context) <= 3221225472L
                || gpuDebil(GPUHelper.glGetRenderer(context));
    }

    private static boolean gpuDebil(String renderer) {
        // Lower-casing with a fixed locale keeps matching independent of the device language. A
        // null renderer counts as not weak.
        renderer = renderer == null ? "" : renderer.toLowerCase(Locale.ENGLISH);
        if (renderer.contains("powervr")) return true;
        if (!renderer.contains("mali")) return false;
        Matcher cc = NUCLEOS.matcher(renderer);
        /* Solo una Mali con un unico nucleo declarado (MP1/MC1) cuenta como floja. */
        return cc.find() && Integer.parseInt(cc.group(1)) <= 1;
    }

    /** De donde sale el traductor D3D de este equipo: eleccion manual, test o valor por defecto. */
    static String origen(Context context) {
        // Follows the same priority as traductor(), so the label matches the translator actually
        // chosen.
        if (GraficosJuego.manual(context) != null) return "manual";
        return BancoGrafico.ganador(context) != null ? "test" : "default";
    }

    private static long ramTotal(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        return mi.totalMem;
    }

    /** Linea de diagnostico: la GPU, Vulkan, el traductor D3D, el ultimo test y el perfil del equipo. */
    public static String resumen(Context context, String dll, String d3d) {
        String driver = GraphicsDrivers.parseIdentifiers(dll)[0];
        TraductorD3D trad = traductor(context);
        StringBuilder sb = new StringBuilder()
                .append("GPU ").append(GPUHelper.glGetRenderer(context))
                .append(" / ").append(GPUHelper.glGetVendor(context))
                .append(", Vulkan ").append(textoVulkan(GPUHelper.vkGetApiVersion()))
                .append(", D3D ").append(d3d)
                .append("dxvk".equals(d3d) ? " " + trad.versionDxvk : "")
                .append(" (").append(origen(context)).append(')');
        ResultadoBanco ult = BancoGrafico.ultimo(context);
        if (ult != null) sb.append(", test: ").append(ult.resumen());
        // The stricter "muy bajo" is checked first, because every such device is also "bajo".
        return sb.append(", perfil ")
                .append(esGamaMuyBaja(context) ? "muy bajo" : esGamaBaja(context) ? "bajo" : "normal")
                .toString();
    }

    public static String textoVulkan(int version) {
        // A version of 0 or less is reported as "none".
        if (version <= 0) return "none";
        return GPUHelper.vkVersionMajor(version) + "."
                + GPUHelper.vkVersionMinor(version) + "."
                + GPUHelper.vkVersionPatch(version);
    }

    /** Manda la eleccion manual; si no la hay, el ganador del test; si no, el traductor por defecto. */
    public static TraductorD3D traductor(Context context) {
        TraductorD3D manual = GraficosJuego.manual(context);
        if (manual != null) return manual;
        TraductorD3D ganador = BancoGrafico.ganador(context);
        return ganador == null ? TraductorD3D.porDefecto(context) : ganador;
    }

    public static String traductorD3D(Context context) {
        return traductor(context).wrapper;
    }
}
