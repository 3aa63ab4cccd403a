package io.galdeno.lanzador;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Iconos traídos del núcleo bajo demanda y guardados en una caché en memoria.
 */
abstract class IconosGaldeNo {

    /** Un solo hilo de lectura. */
    private static final ExecutorService LECTOR = Executors.newSingleThreadExecutor();
    private static final Handler INTERFAZ = new Handler(Looper.getMainLooper());
    private static final CacheDeIconos GUARDADOS = new CacheDeIconos();

    /** Cabecera: ancho y alto u32 little-endian; después, píxeles RGBA de 8 bits por canal. */
    private static Bitmap decodifica(byte[] datos) {
        if (datos == null || datos.length < 8) return null;
        int ancho = leeU32(datos, 0);
        int alto = leeU32(datos, 4);
        // The data needs the header plus 4 bytes per pixel; a 2×3 icon needs 8 + 24 = 32 bytes.
        // Any extra bytes are ignored.
        if (ancho <= 0 || alto <= 0 || datos.length < 8 + ancho * alto * 4) return null;
        int[] pixeles = new int[ancho * alto];
        for (int i = 0, o = 8; i < pixeles.length; i++, o += 4) {
            // RGBA bytes are repacked into Android's ARGB int, with alpha moved to the top byte.
            pixeles[i] = (datos[o + 3] & 0xFF) << 24 | (datos[o] & 0xFF) << 16
                    | (datos[o + 1] & 0xFF) << 8 | (datos[o + 2] & 0xFF);
        }
        return Bitmap.createBitmap(pixeles, ancho, alto, Bitmap.Config.ARGB_8888);
    }

    /**
     * Entrega el icono al consumidor: al momento si ya está en caché; si no, lo lee en
     * segundo plano y lo entrega en el hilo de la interfaz.
     */
    static void pide(String catalogo, String nombre, Consumer<Bitmap> listo) {
        // The cache key combines the catalog and the name.
        String llave = clave(catalogo, nombre);
        if (GUARDADOS.tiene(llave)) {
            // A hit is delivered on the caller's thread, but a miss arrives on the main thread.
            listo.accept(GUARDADOS.lee(llave));
            return;
        }
        // Concurrent misses for one name each queue their own read.
        LECTOR.execute(() -> {
            // Sin catálogo no se pregunta al núcleo.
            Bitmap mapa = catalogo == null ? null : decodifica(Nucleo.icono(catalogo, nombre));
            // The result goes to the cache even when null, e.g. with no catalog or a failed
            // decode.
            GUARDADOS.guarda(llave, mapa);
            INTERFAZ.post(() -> listo.accept(mapa));
        });
    }

    /** Vacía la caché de iconos. */
    static void suelta() {
        GUARDADOS.suelta();
    }

    private static String clave(String catalogo, String nombre) {
        return catalogo == null ? "-" + nombre : catalogo.length() + ":" + catalogo + "/" + nombre;
    }

    private static int leeU32(byte[] a, int i) {
        return (a[i] & 0xFF) | (a[i + 1] & 0xFF) << 8
                | (a[i + 2] & 0xFF) << 16 | (a[i + 3] & 0xFF) << 24;
    }
}
