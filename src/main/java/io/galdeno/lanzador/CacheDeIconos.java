package io.galdeno.lanzador;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Los iconos de las burbujas del mando, y las claves que no tienen icono para no volver a pedirlas. */
final class CacheDeIconos {

    /** Medida en bytes de píxeles, hasta 16 MiB. */
    private final LruCache<String, Bitmap> iconos = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        // The cost is allocated bytes, so the 16 MiB bound limits pixel memory rather than the
        // number of icons.
        @Override protected int sizeOf(String k, Bitmap b) { return b.getAllocationByteCount(); }
    };
    /** Claves que se pidieron y no trajeron icono. */
    private final Set<String> faltan = Collections.synchronizedSet(new HashSet<>());

    /**
     * A null picture records the key as having no icon instead of caching it.
     */
    void guarda(String clave, Bitmap foto) { if (foto == null) faltan.add(clave); else iconos.put(clave, foto); }

    /** El icono si está en la caché, o null. */
    Bitmap lee(String clave) { return iconos.get(clave); }

    /**
     * Only the icons are evicted. Keys recorded as having no icon stay.
     */
    void suelta() { iconos.evictAll(); }

    /** Si ya se pidió, traiga lo que traiga: es el filtro para no volver a preguntar. */
    boolean tiene(String clave) { return faltan.contains(clave) || iconos.get(clave) != null; }
}
