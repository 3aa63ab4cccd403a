package io.galdeno.lanzador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Imágenes del mando cargadas de los assets del APK y guardadas en
 * memoria para no volver a leerlas.
 */
abstract class AssetsMando {
    private static final CacheDeIconos GUARDADOS = new CacheDeIconos();

    static Bitmap de(Context c, String ruta) {
        // A missing or undecodable asset is passed to guarda as null as well.
        if (GUARDADOS.tiene(ruta)) return GUARDADOS.lee(ruta);
        Bitmap b = null;
        try (InputStream in = c.getAssets().open("mando/" + ruta)) {
            b = BitmapFactory.decodeStream(in);
        } catch (IOException ignorada) {}
        GUARDADOS.guarda(ruta, b);
        return b;
    }

    /**
     * Entrega el icono de una ruta (null si no hay ruta): primero el .webp
     * de los assets; si no está, se lo pide a IconosGaldeNo.
     */
    static void icono(Context c, String catalogo, String ruta, Consumer<Bitmap> aEntregar) {
        // Without a route the consumer gets null at once, on the calling thread.
        if (ruta == null || ruta.isEmpty()) { aEntregar.accept(null); return; }
        String r = normaliza(ruta);
        // Example: "\Item\Sword.DDJ" becomes "icon/item/sword.ddj" and is looked up as
        // mando/iconos/icon/item/sword.webp. The fallback receives the .ddj route, not the .webp
        // one.
        String webp = r.endsWith(".ddj") ? (r.substring(0, r.length() - 4) + ".webp") : r;
        Bitmap b = de(c, "iconos/" + webp);
        if (b != null) { aEntregar.accept(b); return; }
        IconosGaldeNo.pide(catalogo, r, aEntregar);
    }

    /**
     * Trims, uses forward slashes, lowercases and strips leading slashes. It adds "icon/" only
     * when absent, so normalizing twice gives the same result.
     */
    static String normaliza(String s) {
        String r = s.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        while (r.startsWith("/")) r = r.substring(1);
        return r.startsWith("icon/") ? r : "icon/" + r;
    }

    /** Suelta las imágenes guardadas. */
    static void suelta() {
        GUARDADOS.suelta();
    }
}
