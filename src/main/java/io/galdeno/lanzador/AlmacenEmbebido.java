/*
 * Reads the block index bundled in the assets, works out which blocks are missing on disk, and
 * copies them there with progress reporting. The expected order is indice, then pendientes with
 * that list, then siembra with the result. pendientes reads the manifest blocks/index.ss that
 * siembra writes first, so the two methods agree on when a seeding counts as belonging to this
 * APK. Each file is streamed into a sibling .parte file by escribe and then renamed into place.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Los bloques del almacén embebido en los assets y su sembrado en disco.
 */
abstract class AlmacenEmbebido {

    /** Un bloque del índice: su nombre en blocks/ y su tamaño exacto. */
    static final class Bloque {
        final String nombre;
        final long tamano;

        Bloque(String nombre, long tamano) {
            this.nombre = nombre;
            this.tamano = tamano;
        }
    }

    /** El índice embebido en los assets, o null si no está, está vacío o viene corrupto. */
    static List<Bloque> indice(Context c) {
        try (BufferedReader entrada = new BufferedReader(new InputStreamReader(
                c.getAssets().open("almacen/indice.txt"),
                StandardCharsets.UTF_8))) {
            List<Bloque> bloques = new ArrayList<>();
            String linea;
            while ((linea = entrada.readLine()) != null) {
                // Only lines that split into exactly two tab-separated fields are kept, so
                // "a.ssb\t1024" becomes a block of 1024 bytes. A non-numeric size throws and makes
                // the whole index null.
                String[] partes = linea.trim().split("\t");
                if (partes.length != 2) continue;
                bloques.add(new Bloque(partes[0], Long.parseLong(partes[1])));
            }
            // An empty list is reported as null, so callers treat an index with no blocks the same
            // as a missing one.
            return bloques.isEmpty() ? null : bloques;
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    private static byte[] manifestEmbebido(Context c) throws IOException {
        return lee(c.getAssets().open("almacen/index.ss"));
    }

    private static boolean hayBloques(File blocks) {
        // Any file ending in .ssb counts, which is enough to tell that blocks already exist
        // without a manifest.
        String[] nombres = blocks.list((dir, nombre) -> nombre.endsWith(".ssb"));
        return nombres != null && nombres.length > 0;
    }

    /**
     * Qué bloques faltan por sembrar: ninguno si la siembra tiene otro
     * manifest que el embebido, o si ya hay bloques sin manifest; si no,
     * los que falten o no tengan su tamaño exacto.
     */
    static List<Bloque> pendientes(Context c, List<Bloque> bloques, File dir) throws IOException {
        File blocks = new File(dir, "blocks");
        File siembra = new File(blocks, "index.ss");
        List<Bloque> pendientes = new ArrayList<>();
        if (siembra.isFile()) {
            // A different manifest means the disk holds another store, so nothing is pending and
            // it is left untouched.
            if (!Arrays.equals(lee(new FileInputStream(siembra)), manifestEmbebido(c)))
                return pendientes;
        } else if (hayBloques(blocks)) {
            return pendientes;
        }
        for (Bloque b : bloques) {
            File local = new File(blocks, b.nombre);
            // A wrong length catches files that are truncated or oversized.
            if (!local.isFile() || local.length() != b.tamano) pendientes.add(b);
        }
        return pendientes;
    }

    /** Siembra los bloques dados desde los assets, mostrando el avance. */
    static void siembra(Context c, List<Bloque> bloques, File dir, ClienteEmbebido.Progreso progreso)
            throws IOException {
        File blocks = new File(dir, "blocks");
        if (!blocks.isDirectory() && !blocks.mkdirs()) {
            throw new IOException("no se pudo crear " + blocks);
        }
        File siembra = new File(blocks, "index.ss");
        if (!siembra.isFile()) {
            // The manifest goes down before any block. A size of -1 skips the length check, and
            // the null callback means no progress is reported.
            escribe(new ByteArrayInputStream(manifestEmbebido(c)), siembra, -1, null, 0, 0);
        }
        AssetManager assets = c.getAssets();
        long total = 0;
        // Progress is reported over the sum of all sizes, with hechos as the running offset. For
        // blocks of 100 and 300 bytes, the second one reports 100 to 400 out of 400.
        for (Bloque b : bloques) total += b.tamano;
        long hechos = 0;
        for (Bloque b : bloques) {
            try (InputStream entrada = assets.open("almacen/" + b.nombre,
                    AssetManager.ACCESS_STREAMING)) {
                escribe(entrada, new File(blocks, b.nombre), b.tamano, progreso, hechos, total);
            }
            hechos += b.tamano;
        }
    }

    private static byte[] lee(InputStream entrada) throws IOException {
        try (InputStream in = entrada) {
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) salida.write(b, 0, n);
            return salida.toByteArray();
        }
    }

    private static void escribe(InputStream entrada, File destino, long tamano,
                                ClienteEmbebido.Progreso progreso,
                                long hechosPrevios, long total) throws IOException {
        // A su lado para que el renombrado quede en el mismo disco.
        File parcial = new File(destino.getPath() + ".parte");
        byte[] b = new byte[1 << 20];
        long hechos = hechosPrevios;
        try (OutputStream salida = new FileOutputStream(parcial)) {
            int n;
            while ((n = entrada.read(b)) > 0) {
                salida.write(b, 0, n);
                hechos += n;
                if (progreso != null) progreso.avanza(hechos, total);
            }
        }
        // On a size mismatch the exception leaves the .parte file behind. The next attempt
        // overwrites it, because FileOutputStream truncates.
        if (tamano >= 0 && parcial.length() != tamano) {
            throw new IOException(destino.getName() + ": salieron " + parcial.length()
                    + " bytes, se esperaban " + tamano);
        }
        // The old file is deleted first, because File.renameTo does not replace an existing target
        // on every platform.
        if (destino.exists() && !destino.delete()) {
            throw new IOException("no se pudo reemplazar " + destino);
        }
        if (!parcial.renameTo(destino)) {
            throw new IOException("no se pudo renombrar " + parcial);
        }
    }
}
