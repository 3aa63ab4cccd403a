package io.galdeno.core;

import java.io.File;
import java.nio.file.Files;

/** Utilidades de ficheros. */
public abstract class FileUtils {

    /** Borra el fichero o el árbol entero; los enlaces se borran sin seguirlos. */
    public static boolean delete(File f) {
        File[] hijos = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        if (hijos != null) {
            for (File hijo : hijos) delete(hijo);
        }
        return f.delete();
    }
}
