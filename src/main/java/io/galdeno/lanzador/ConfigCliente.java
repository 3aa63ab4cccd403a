/*
 * Patches resolution and graphics values directly inside two binary client files and reports any
 * problem as a message, with null meaning success. fijaResolucion writes silkcfg.dat first and
 * only then the option set. Both public methods pass a visitor to enOptionSet, which walks the
 * option file's entries and lets the visitor change values in a byte array. It writes the file
 * back only after every entry has been read.
 */
package io.galdeno.lanzador;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Retoques directos a los ficheros de configuración del cliente:
 * silkcfg.dat y setting/SROptionSet.dat. Cada método devuelve el error
 * como texto, o null si todo fue bien.
 */
abstract class ConfigCliente {

    /**
     * Pone la resolución en silkcfg.dat y, si existe, en
     * setting/SROptionSet.dat (ids 503/603 el ancho, 504/604 el alto).
     */
    static String fijaResolucion(File cliente, int ancho, int alto) {
        String falloS = enSilkcfg(new File(cliente, "silkcfg.dat"), ancho, alto);
        // A silkcfg.dat error stops here, before the option file is touched; a missing silkcfg.dat
        // is an error, while a missing option file is not.
        if (falloS != null) return falloS;
        return enOptionSet(new File(cliente, "setting/SROptionSet.dat"), (buffer, id, pos) -> {
            if (id == 503 || id == 603) buffer.putInt(pos, ancho);   // ancho
            if (id == 504 || id == 604) buffer.putInt(pos, alto);
        });
    }

    /**
     * Gráficos de serie en setting/SROptionSet.dat: los ids 1–13 y 101–113
     * a 0 en sus dos bytes, salvo 9/109 y los efectos, que van a 2; y los
     * ids 501/601 a 4.
     */
    static String graficosDeSerie(File cliente) {
        return enOptionSet(new File(cliente, "setting/SROptionSet.dat"), (buffer, id, pos) -> {
            if ((id >= 1 && id <= 13) || (id >= 101 && id <= 113)) {
                // Example: id 9 and id 13 get 2 in both bytes and id 5 gets 0; ids 14, 15, 114 and
                // 115 have two-byte values but stay as they are.
                byte v = (byte) (id == 9 || id == 109 || esEfectos(id) ? 2 : 0);
                buffer.put(pos, v);
                buffer.put(pos + 1, v);
            }
            // Ids 501 and 601 hold a single byte, so only pos is written.
            if (id == 501 || id == 601) buffer.put(pos, (byte) 4);
        });
    }

    private static boolean esEfectos(int id) {
        return id == 13 || id == 113;
    }

    /**
     * Recorre las entradas de SROptionSet.dat (cabecera de 4 bytes con el id
     * en los dos primeros, y después el valor), deja que {@code entrada} las
     * retoque y reescribe el fichero. Ante un id desconocido o un fichero
     * truncado se aborta sin escribir. Si el fichero no existe no hace nada.
     */
    private static String enOptionSet(File fichero, Entrada entrada) {
        // A missing option file counts as success.
        if (!fichero.isFile()) return null;
        try {
            byte[] bytes = Files.readAllBytes(fichero.toPath());
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

            int pos = 9;   // las entradas empiezan en el byte 9
            // Stops when fewer than two bytes remain, so a single trailing byte is left alone.
            while (pos < bytes.length - 1) {
                if (pos + 4 > bytes.length) return "setting/SROptionSet.dat truncado en la cabecera de una entrada";
                // The id is an unsigned little-endian 16-bit value: bytes F7 01 read as 503.
                int id = buffer.getShort(pos) & 0xFFFF;
                int tamaño = tamanoDe(id);
                if (tamaño == 0) return "setting/SROptionSet.dat: id " + id + " desconocido, no se toca";
                // Skips the 4-byte header, whose last two bytes are never read; an entry for id
                // 503 at pos 9 has its value at bytes 13 to 16 and the next header at 17.
                pos += 4;
                if (pos + tamaño > bytes.length) return "setting/SROptionSet.dat truncado en el id " + id;

                // The visitor edits only the in-memory array; since the file is written after the
                // loop, any later abort leaves it unchanged.
                entrada.visita(buffer, id, pos);
                pos += tamaño;
            }
            escribe(fichero, bytes);
            return null;
        } catch (Exception e) {
            return "no se pudo ajustar setting/SROptionSet.dat: " + e.getMessage();
        }
    }

    private interface Entrada {
        void visita(ByteBuffer buffer, int id, int pos);
    }

    /** Bytes que ocupa el valor de cada id; 0 si el id no se conoce. */
    private static int tamanoDe(int id) {
        if ((id >= 1 && id <= 15) || (id >= 101 && id <= 115)) return 2;
        if (id == 501 || id == 502 || id == 601 || id == 602) return 1;
        if (id == 503 || id == 504 || id == 603 || id == 604) return 4;
        if (id >= 1001 && id <= 1003) return 4;
        if (id >= 1004 && id <= 1006) return 1;
        if (id >= 2001 && id <= 2099) return 1;
        if (id >= 3001 && id <= 3099) return 4;
        if (id == 3101) return 1;
        return 0;
    }

    /**
     * Escribe ancho y alto en los bytes 8 y 12 de silkcfg.dat; solo para
     * versiones del formato hasta la 3.
     */
    private static String enSilkcfg(File fichero, int ancho, int alto) {
        try {
            byte[] bytes = Files.readAllBytes(fichero.toPath());
            // 16 bytes are needed because the height's int at offset 12 ends at byte 15.
            if (bytes.length < 16) return "silkcfg.dat demasiado corto (" + bytes.length + " bytes)";
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // The version is the little-endian int at offset 0; anything above 3 is refused
            // without writing.
            int version = buffer.getInt(0);
            if (version > 3) return "silkcfg.dat de versión " + version + ", formato desconocido";
            buffer.putInt(8, ancho);
            buffer.putInt(12, alto);
            escribe(fichero, bytes);
            return null;
        } catch (Exception e) {
            return "no se pudo ajustar silkcfg.dat: " + e.getMessage();
        }
    }

    private static void escribe(File fichero, byte[] bytes) throws IOException {
        // The file is truncated and rewritten in place with the whole patched array.
        try (FileOutputStream out = new FileOutputStream(fichero)) {
            out.write(bytes);
        }
    }
}
