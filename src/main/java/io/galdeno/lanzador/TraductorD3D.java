package io.galdeno.lanzador;

import android.content.Context;

import io.galdeno.core.GPUHelper;

import java.util.ArrayList;
import java.util.List;

/** La capa que traduce las llamadas D3D del juego a Vulkan. */
public enum TraductorD3D {
    /**
     * id is the stored value that deId matches. Changing it makes saved choices resolve to null.
     */
    DXVK_1_10_3("dxvk-1.10.3", "dxvk", "1.10.3"),
    DXVK_SAREK("dxvk-sarek-1.14.1", "dxvk", "sarek-1.14.1"),
    /** Solo se ofrece donde la GPU llega a Vulkan 1.3. */
    DXVK_2_4_1("dxvk-2.4.1", "dxvk", "2.4.1");

    public final String id;
    public final String wrapper;
    public final String versionDxvk;

    TraductorD3D(String id, String wrapper, String versionDxvk) {
        this.id = id; this.wrapper = wrapper; this.versionDxvk = versionDxvk;
    }

    /** id -> traductor; null si el valor guardado ya no existe. */
    public static TraductorD3D deId(String id) {
        if (id == null) return null;
        for (TraductorD3D t : values()) if (t.id.equals(id)) return t;
        return null;
    }

    /** Vulkan 1.3 solo se da por bueno en una Adreno que lo reporta. */
    static boolean vulkan13(Context ctx) {
        int adreno = GPUHelper.getAdrenoModelId(ctx);
        // Both conditions are needed: a positive Adreno model id and a reported API version of at
        // least 1.3.
        return adreno > 0 && GPUHelper.vkGetApiVersion() >= GPUHelper.VK_API_VERSION_1_3;
    }

    /** Los traductores que esta GPU puede correr. El viejo va siempre primero. */
    public static List<TraductorD3D> candidatos(Context ctx) {
        List<TraductorD3D> c = new ArrayList<>();
        c.add(DXVK_1_10_3);
        c.add(DXVK_SAREK);
        // The order is fixed. 1.10.3 and Sarek are always offered, and 2.4.1 is added last only
        // when vulkan13 holds.
        if (vulkan13(ctx)) c.add(DXVK_2_4_1);
        return c;
    }

    /** Predeterminado: el 2.4.1 en Adreno con Vulkan 1.3, el 1.10.3 en el resto. */
    public static TraductorD3D porDefecto(Context ctx) {
        // Like candidatos, this tests for an Adreno model id and the Vulkan version.
        return vulkan13(ctx) ? DXVK_2_4_1 : DXVK_1_10_3;
    }

    /** Etiqueta que entiende el usuario. */
    public String rotulo(boolean es) {
        switch (this) {
            case DXVK_1_10_3: return IdiomaJuego.tr("Fast", "Rápido");
            case DXVK_SAREK: return IdiomaJuego.tr("Fast (old mobiles)", "Rápido (móviles antiguos)");
            default:
                return IdiomaJuego.tr("Fast (modern)", "Rápido (moderno)");
        }
    }

    /** Nombre técnico. */
    public String tecnico() {
        switch (this) {
            case DXVK_1_10_3: return "DXVK " + versionDxvk;
            // Sarek's name is fixed. The others are built from versionDxvk.
            case DXVK_SAREK: return "DXVK-Sarek 1.14.1";
            default: return "DXVK " + versionDxvk;
        }
    }

    /** Línea de versión para la configuración del contenedor. */
    public String configContenedor() {
        return "version=" + versionDxvk;
    }

    /** Ruta del asset comprimido del traductor. */
    public String asset() {
        // The path comes from versionDxvk. For example, Sarek gives
        // "dxwrapper/dxvk-sarek-1.14.1.tzst" and 2.4.1 gives "dxwrapper/dxvk-2.4.1.tzst".
        return "dxwrapper/dxvk-" + versionDxvk + ".tzst";
    }
}
