package io.galdeno.container;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Un contenedor de Wine: su carpeta y sus ajustes, guardados en JSON en {@code <raíz>/.container}. */
public class Container {

    public final int id;
    private final File rootDir;
    private final JSONObject datos;

    Container(int id, File rootDir, JSONObject datos) {
        this.id = id;
        this.rootDir = rootDir;
        this.datos = datos;
    }

    public String getName() { return datos.optString("name"); }

    public int getHUDMode() { return datos.optInt("hudMode"); }

    public void setHUDMode(byte modo) { pon(datos, "hudMode", (int) modo); }

    public String getGraphicsDriver() { return datos.optString("graphicsDriver"); }

    public void setGraphicsDriver(String driver) { pon(datos, "graphicsDriver", driver); }

    public String getGraphicsDriverConfig() { return datos.optString("graphicsDriverConfig"); }

    public void setGraphicsDriverConfig(String config) { pon(datos, "graphicsDriverConfig", config); }

    public String getDXWrapper() { return datos.optString("dxwrapper"); }

    public void setDXWrapper(String wrapper) { pon(datos, "dxwrapper", wrapper); }

    public String getDXWrapperConfig() { return datos.optString("dxwrapperConfig"); }

    public void setDXWrapperConfig(String config) { pon(datos, "dxwrapperConfig", config); }

    public String getWinComponents() { return datos.optString("wincomponents"); }

    public void setWinComponents(String componentes) { pon(datos, "wincomponents", componentes); }

    public String getDesktopTheme() { return datos.optString("desktopTheme"); }

    public void setDesktopTheme(String tema) { pon(datos, "desktopTheme", tema); }

    /** La raíz del contenedor; el prefijo de Wine está en {@code .wine}. */
    public File getRootDir() { return rootDir; }

    /** Pone un dato extra; null lo quita. Se guarda con saveData. */
    public void putExtra(String clave, Object valor) {
        JSONObject extra = datos.optJSONObject("extraData");
        if (extra == null) pon(datos, "extraData", extra = new JSONObject());
        pon(extra, clave, valor);
    }

    /** Guarda los ajustes; false si no se pudo escribir. */
    public boolean saveData() {
        try (FileOutputStream salida = new FileOutputStream(new File(rootDir, ".container"))) {
            salida.write(datos.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.w("GaldeNo", "no se pudo guardar el contenedor " + id, e);
            return false;
        }
    }

    private static void pon(JSONObject j, String clave, Object valor) {
        try {
            // A null value removes the key.
            j.put(clave, valor);
        } catch (JSONException e) {
            // Only thrown for a null key or a non-finite number, neither of which callers pass.
        }
    }
}
