package io.galdeno.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pares clave=valor separados por comas, p. ej. "directRendering=0,version=1.10.3". */
public class KeyValueSet implements Iterable<String[]> {
    // Insertion order is kept so toString gives back the parsed text.
    private final LinkedHashMap<String, String> pares = new LinkedHashMap<>();

    public KeyValueSet() {
    }

    public KeyValueSet(String texto) {
        // Pieces without '=' (including the empty text) are skipped.
        for (String par : texto.split(",")) {
            int igual = par.indexOf('=');
            if (igual > 0) pares.put(par.substring(0, igual), par.substring(igual + 1));
        }
    }

    public void put(String clave, String valor) {
        pares.put(clave, valor);
    }

    /** El valor de la clave, o "" si no está. */
    public String get(String clave) {
        String valor = pares.get(clave);
        return valor != null ? valor : "";
    }

    public boolean isEmpty() {
        return pares.isEmpty();
    }

    /** Recorre los pares como {clave, valor}. */
    @Override
    public Iterator<String[]> iterator() {
        List<String[]> lista = new ArrayList<>();
        for (Map.Entry<String, String> e : pares.entrySet()) lista.add(new String[]{e.getKey(), e.getValue()});
        return lista.iterator();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : pares.entrySet()) {
            if (sb.length() > 0) sb.append(',');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
