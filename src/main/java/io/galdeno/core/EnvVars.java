package io.galdeno.core;

import java.util.LinkedHashMap;
import java.util.Map;

/** Variables de entorno de un proceso invitado (Wine, Box64). */
public class EnvVars {
    private final LinkedHashMap<String, String> vars = new LinkedHashMap<>();

    public void put(String nombre, String valor) {
        vars.put(nombre, valor);
    }

    public boolean has(String nombre) {
        return vars.containsKey(nombre);
    }

    /** El entorno como "NOMBRE=valor", tal como lo pide ProcessHelper.exec. */
    public String[] toEnvArray() {
        String[] salida = new String[vars.size()];
        int i = 0;
        for (Map.Entry<String, String> e : vars.entrySet()) salida[i++] = e.getKey() + "=" + e.getValue();
        return salida;
    }
}
