/*
 * Removes the maxDeviceMemory entry from a settings string whose part before the first '|' is a
 * KeyValueSet, keeping the text after the bar unchanged.
 */
package io.galdeno.lanzador;

import io.galdeno.core.KeyValueSet;

abstract class MemoriaVortek {
    static String deSerie(String serie) {
        if (serie == null) serie = "";
        if (!serie.contains("maxDeviceMemory")) return serie;

        int corte = serie.indexOf('|');
        String conjunto = corte >= 0 ? serie.substring(0, corte) : serie;
        String resto = corte >= 0 ? serie.substring(corte + 1) : "";
        KeyValueSet salida = new KeyValueSet();
        for (String[] par : new KeyValueSet(conjunto)) {
            if (!"maxDeviceMemory".equals(par[0])) salida.put(par[0], par[1]);
        }
        // An empty result with nothing after the bar gives an empty string.
        return salida.isEmpty() && resto.isEmpty() ? "" : corte >= 0 ? salida + "|" + resto : salida.toString();
    }
}
