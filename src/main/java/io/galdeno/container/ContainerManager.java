package io.galdeno.container;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.galdeno.core.Callback;
import io.galdeno.core.FileUtils;
import io.galdeno.core.TarCompressorUtils;
import io.galdeno.xenvironment.RootFS;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;

/** Los contenedores, como carpetas {@code home/xuser-<id>} dentro del sistema. */
public class ContainerManager {

    private final Context contexto;
    private final File home;

    public ContainerManager(Context contexto) {
        this.contexto = contexto.getApplicationContext();
        home = new File(RootFS.find(contexto).getRootDir(), "home");
    }

    /** Los contenedores guardados, por id. */
    public ArrayList<Container> getContainers() {
        ArrayList<Container> lista = new ArrayList<>();
        File[] carpetas = home.listFiles();
        if (carpetas == null) return lista;
        for (File carpeta : carpetas) {
            if (!carpeta.getName().startsWith("xuser-")) continue;
            Container c = lee(carpeta);
            if (c != null) lista.add(c);
        }
        lista.sort(Comparator.comparingInt(c -> c.id));
        return lista;
    }

    /** El contenedor de la carpeta, o null si sus ajustes faltan o no se leen. */
    private static Container lee(File carpeta) {
        try {
            JSONObject datos = new JSONObject(new String(
                    Files.readAllBytes(new File(carpeta, ".container").toPath()), StandardCharsets.UTF_8));
            return new Container(datos.getInt("id"), carpeta, datos);
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Crea un contenedor con esos ajustes en otro hilo; el callback recibe en el hilo
     * principal el contenedor, o null si no se pudo crear.
     */
    public void createContainerAsync(JSONObject datos, Callback<Container> callback) {
        Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Container c;
            // One creation at a time per process, so two never take the same id.
            synchronized (ContainerManager.class) {
                c = crea(datos);
            }
            ui.post(() -> callback.call(c));
        }, "galdeno-contenedor").start();
    }

    private Container crea(JSONObject datos) {
        int id = 1;
        for (Container c : getContainers()) id = Math.max(id, c.id + 1);
        File carpeta = new File(home, "xuser-" + id);
        // A folder left without settings by an earlier failed attempt is replaced.
        FileUtils.delete(carpeta);
        try {
            JSONObject ajustes = new JSONObject(datos.toString());
            ajustes.put("id", id);
            // The pattern holds the Wine prefix: .wine/drive_c and the registry files.
            if (carpeta.mkdirs() && TarCompressorUtils.extract(TarCompressorUtils.Type.ZSTD, contexto,
                    "container_pattern.tzst", carpeta, null)) {
                Container c = new Container(id, carpeta, ajustes);
                if (c.saveData()) return c;
            }
        } catch (JSONException e) {
            // Falls through to the cleanup below.
        }
        FileUtils.delete(carpeta);
        return null;
    }
}
