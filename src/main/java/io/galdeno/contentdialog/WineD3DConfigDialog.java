package io.galdeno.contentdialog;

import io.galdeno.core.EnvVars;
import io.galdeno.core.KeyValueSet;

/** Ajustes de WineD3D, el traductor Direct3D a OpenGL de Wine. */
public abstract class WineD3DConfigDialog {

    /** Pone WINE_D3D_CONFIG con los ajustes dados; los que faltan toman su valor de serie. */
    public static void setEnvVars(KeyValueSet config, EnvVars env) {
        env.put("WINE_D3D_CONFIG", "csmt=0x" + valor(config, "csmt", "1")
                + ",strict_shader_math=0x" + valor(config, "strictShaderMath", "1")
                + ",VideoMemorySize=" + valor(config, "videoMemorySize", "2048")
                + ",OffscreenRenderingMode=" + valor(config, "offscreenRenderingMode", "fbo")
                + ",renderer=" + valor(config, "renderer", "gl"));
    }

    private static String valor(KeyValueSet config, String clave, String deSerie) {
        String v = config.get(clave);
        return v.isEmpty() ? deSerie : v;
    }
}
