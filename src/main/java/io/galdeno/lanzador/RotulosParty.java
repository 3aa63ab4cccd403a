/*
 * Builds the party window's labels in English and Spanish. Each method picks the two wordings and
 * hands them, with the server's text and the language flag, to EstiloVentana.nuestro, which
 * returns the label. The two tables hold pairs in English, Spanish order, indexed by the option
 * position.
 */
package io.galdeno.lanzador;

// Las etiquetas de la ventana de party, en los dos idiomas.
abstract class RotulosParty {

    /**
     * Position is the index the caller passes to objetivo; e.g. 1 gives Quests and Misiones.
     */
    private static final String[][] OBJETIVOS = {
            {"Hunting", "Caza"},
            {"Quests", "Misiones"},
            {"Trading", "Comercio"},
            {"Thieves", "Ladrones"},
            {"All", "Todos"}
    };
    private static final String[][] RAZAS = {
            {"Chinese", "China"},
            {"European", "Europea"},
            {"Any", "Cualquiera"}
    };

    /**
     * compartida chooses the shared or per-member wording; the English text is passed before the
     * Spanish one, as in every method here.
     */
    static String exp(String delServidor, boolean espanol, boolean compartida) {
        String es;
        String en;
        if (compartida) {
            es = "EXP repartida";
            en = "Shared EXP";
        } else {
            es = "Cada uno su EXP";
            en = "Own EXP";
        }
        return EstiloVentana.nuestro(delServidor, espanol, en, es);
    }

    static String objetivo(String delServidor, boolean espanol, int i) {
        // Out-of-range positions, negative or past the last pair, yield an empty label without
        // calling EstiloVentana.nuestro.
        if (i < 0 || i >= OBJETIVOS.length) return "";
        String[] par = OBJETIVOS[i];
        return EstiloVentana.nuestro(delServidor, espanol, par[0], par[1]);
    }

    static String objetos(String delServidor, boolean espanol, boolean compartida) {
        String es;
        String en;
        if (compartida) {
            es = "Objetos repartidos";
            en = "Shared loot";
        } else {
            es = "Objetos para quien los coge";
            en = "Free-for-all loot";
        }
        return EstiloVentana.nuestro(delServidor, espanol, en, es);
    }

    static String raza(String delServidor, boolean espanol, int i) {
        // Same bounds rule as objetivo: RAZAS has three pairs, so i equal to 3 returns empty.
        if (i < 0 || i >= RAZAS.length) return "";
        String[] par = RAZAS[i];
        return EstiloVentana.nuestro(delServidor, espanol, par[0], par[1]);
    }

    static String cabeceraExp(String delServidor, boolean espanol) {
        return EstiloVentana.nuestro(delServidor, espanol, "Experience", "Experiencia");
    }

    static String cabeceraObjetos(String delServidor, boolean espanol) {
        return EstiloVentana.nuestro(delServidor, espanol, "Loot", "Objetos");
    }

    /**
     * Shorter wordings than exp, chosen by the same shared or own flag.
     */
    static String opcionExp(String delServidor, boolean espanol, boolean compartida) {
        String es;
        String en;
        if (compartida) {
            es = "Repartida";
            en = "Shared";
        } else {
            es = "Cada uno la suya";
            en = "Own";
        }
        return EstiloVentana.nuestro(delServidor, espanol, en, es);
    }

    static String opcionObjetos(String delServidor, boolean espanol, boolean compartida) {
        String es;
        String en;
        if (compartida) {
            es = "Repartidos";
            en = "Shared";
        } else {
            es = "Para quien los coge";
            en = "Free-for-all";
        }
        return EstiloVentana.nuestro(delServidor, espanol, en, es);
    }
}
