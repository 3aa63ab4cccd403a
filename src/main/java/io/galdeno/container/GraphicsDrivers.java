package io.galdeno.container;

import android.content.Context;

import io.galdeno.core.GPUHelper;

/** Los drivers gráficos de Vulkan: Turnip en Adreno, Vortek en el resto. */
public abstract class GraphicsDrivers {

    public static String getDefaultDriver(Context contexto) {
        return GPUHelper.getAdrenoModelId(contexto) > 0 ? "turnip" : "vortek";
    }

    /** Las partes de un id de driver separadas por '-'; [0] es la familia. */
    public static String[] parseIdentifiers(String id) {
        return id.split("-");
    }
}
