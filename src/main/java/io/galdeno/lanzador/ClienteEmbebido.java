/*
 * Rebuilds the client files from chunked assets into a destination directory. indice reads the
 * list of files with their sizes and chunk counts, and pendientes compares that list with what is
 * already on disk. extrae joins each file's chunks into a .parte file, checks its length, renames
 * it into place and reports cumulative progress through Progreso.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Extracción del cliente embebido en los assets, partido en trozos
 * (fichero.000, .001…) que se recomponen en el destino.<br>
 * Se escribe a un {@code .parte} y se promueve solo al final: un fichero de
 * destino que exista es siempre un fichero entero, y una extracción
 * interrumpida no se da por hecha.<br>
 * El progreso vuelve por el {@link Progreso} que se le pase.
 */
abstract class ClienteEmbebido {

    /** Ruta, tamaño esperado y número de trozos de un fichero del índice. */
    static final class Fichero {
        final String ruta;
        final long   tamano;
        final int    trozos;
        Fichero(String ruta, long tamano, int trozos) {
            this.ruta   = ruta;
            this.tamano = tamano;
            this.trozos = trozos;
        }
    }

    /**
     * Called after every buffer written, with bytes done and the total summed over the whole list
     * given to extrae, not per file.
     */
    interface Progreso { void avanza(long hechos, long total); }

    /** Índice embebido en assets/cliente/indice.txt; null si falta, está
     *  vacío o no se puede leer. */
    static List<Fichero> indice(Context c) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                c.getAssets().open("cliente/indice.txt"), StandardCharsets.UTF_8))) {
            List<Fichero> lista = new ArrayList<>();
            for (String linea; (linea = r.readLine()) != null;) {
                // Trimming lets surrounding whitespace pass; lines without exactly three
                // tab-separated fields, such as blank ones, are skipped, but a bad number makes
                // the whole index null.
                String[] v = linea.trim().split("\t");
                // Cada línea: ruta, tamaño y trozos, separados por tabuladores.
                if (v.length != 3) continue;
                lista.add(new Fichero(v[0], Long.parseLong(v[1]), Integer.parseInt(v[2])));
            }
            // An empty result is reported as null, the same as a missing file, so callers need to
            // check only for null.
            return lista.isEmpty() ? null : lista;
        } catch (IOException | NumberFormatException e) {
            return null;   // cliente sin componer o índice corrupto
        }
    }

    /** Ficheros que faltan o no cuadran de tamaño en el destino. */
    static List<Fichero> pendientes(List<Fichero> indice, File destino) {
        List<Fichero> falta = new ArrayList<>();
        for (Fichero f : indice) {
            File obj = new File(destino, f.ruta);
            // Only existence and byte length are compared; a file of the right size counts as
            // complete.
            if (!obj.isFile() || obj.length() != f.tamano) falta.add(f);
        }
        return falta;
    }

    static void extrae(Context c, List<Fichero> indice, File destino, Progreso prog)
            throws IOException {
        // The total covers only the files passed in; given the pendientes list, progress runs over
        // just what needs extracting.
        long total = 0; for (Fichero f : indice) total += f.tamano;
        long hechos = 0;
        // A single 1 MiB buffer is reused for every chunk of every file.
        byte[][] buf = { new byte[1 << 20] };
        AssetManager am = c.getAssets();

        for (Fichero f : indice) {
            File salida = new File(destino, f.ruta), parte = new File(destino, f.ruta + ".parte");
            File padre = salida.getParentFile();
            if (padre != null && !padre.isDirectory() && !padre.mkdirs())
                throw new IOException("no se pudo crear " + padre);

            // Opening the stream truncates any leftover .parte from an earlier attempt.
            try (OutputStream out = new FileOutputStream(parte)) {
                for (int t = 0; t < f.trozos; t++) {
                    // Los trozos van en orden: ruta.000, ruta.001…
                    try (InputStream in = am.open(
                            "cliente/" + f.ruta + String.format(java.util.Locale.ROOT, ".%03d", t), AssetManager.ACCESS_STREAMING)) {
                        for (int n; (n = in.read(buf[0])) > 0;) {
                            out.write(buf[0], 0, n);
                            hechos += n;
                            prog.avanza(hechos, total);
                        }
                    }
                }
            }
            // Un .parte incompleto no se promueve: el tamaño manda.
            if (parte.length() != f.tamano)
                throw new IOException(f.ruta + ": salieron " + parte.length()
                        + " bytes, se esperaban " + f.tamano);
            // The old file is deleted first so the rename can take its place; any exception stops
            // the loop, so later files are not extracted.
            if (salida.exists() && !salida.delete())
                throw new IOException("no se pudo reemplazar " + salida);
            if (!parte.renameTo(salida))
                throw new IOException("no se pudo renombrar " + parte);
        }
    }
}
