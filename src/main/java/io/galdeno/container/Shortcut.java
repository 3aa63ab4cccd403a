package io.galdeno.container;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

/** Un acceso directo .desktop: el ejecutable de Windows, su nombre y los datos extra. */
public class Shortcut {

    public final Container container;
    public final File file;
    public String name = "";
    /** Ruta de Windows del ejecutable, p. ej. {@code C:\GaldeNo\ss-session.exe}. */
    public String path = "";
    private final HashMap<String, String> extras = new HashMap<>();

    public Shortcut(Container container, File file) {
        this.container = container;
        this.file = file;
        String seccion = "";
        try {
            for (String linea : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                linea = linea.trim();
                if (linea.startsWith("[")) {
                    seccion = linea;
                    continue;
                }
                int igual = linea.indexOf('=');
                if (igual <= 0) continue;
                String clave = linea.substring(0, igual);
                String valor = linea.substring(igual + 1);
                if ("[Extra Data]".equals(seccion)) extras.put(clave, valor);
                else if ("Name".equals(clave)) name = valor;
                else if ("Exec".equals(clave)) path = ruta(valor);
            }
        } catch (IOException e) {
            // An unreadable file leaves the path empty, which callers report.
        }
    }

    /** Exec → ruta: quita "wine " y deshace los dos niveles de escape (cada \ va como cuatro). */
    private static String ruta(String exec) {
        if (exec.startsWith("wine ")) exec = exec.substring(5);
        return exec.replace("\\\\", "\\").replace("\\\\", "\\");
    }

    /** Un dato de [Extra Data] (execArgs, screenSize…), o "" si no está. */
    public String getExtra(String clave) {
        String valor = extras.get(clave);
        return valor != null ? valor : "";
    }
}
