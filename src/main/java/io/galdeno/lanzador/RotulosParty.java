package io.galdeno.lanzador;

// Las etiquetas de la ventana de party, en los dos idiomas.
abstract class RotulosParty {

    /**
     * Rows are picked by index, so the order here is the order callers use. English goes first in
     * each row, matching the (en, es) argument order of nuestro.
     */
    private static final String[][] OBJETIVOS = {
            {"Hunting", "Caza"},
            {"Quests", "Misiones"},
            {"Trading", "Comercio"},
            {"Thieves", "Ladrones"},
            {"All", "Todos"}
    };
    /**
     * Same index rule as OBJETIVOS: changing the order changes what each caller's index means.
     */
    private static final String[][] RAZAS = {
            {"Chinese", "China"},
            {"European", "Europea"},
            {"Any", "Cualquiera"}
    };

    static String exp(String idioma, boolean inglesNativo, boolean compartida) {
        String es;
        String en;
        if (compartida) {
            es = "EXP repartida";
            en = "Shared EXP";
        } else {
            es = "Cada uno su EXP";
            en = "Own EXP";
        }
        return EstiloVentana.nuestro(idioma, inglesNativo, en, es);
    }

    static String objetivo(String idioma, boolean inglesNativo, int i) {
        // An out-of-range index gives an empty label rather than an exception.
        if (i < 0 || i >= OBJETIVOS.length) return "";
        String[] par = OBJETIVOS[i];
        return EstiloVentana.nuestro(idioma, inglesNativo, par[0], par[1]);
    }

    static String objetos(String idioma, boolean inglesNativo, boolean compartida) {
        String es;
        String en;
        if (compartida) {
            es = "Objetos repartidos";
            en = "Shared loot";
        } else {
            es = "Objetos para quien los coge";
            en = "Free-for-all loot";
        }
        return EstiloVentana.nuestro(idioma, inglesNativo, en, es);
    }

    static String raza(String idioma, boolean inglesNativo, int i) {
        // An out-of-range index gives an empty label rather than an exception.
        if (i < 0 || i >= RAZAS.length) return "";
        String[] par = RAZAS[i];
        return EstiloVentana.nuestro(idioma, inglesNativo, par[0], par[1]);
    }

    static String cabeceraExp(String idioma, boolean inglesNativo) {
        return EstiloVentana.nuestro(idioma, inglesNativo, "Experience", "Experiencia");
    }

    static String cabeceraObjetos(String idioma, boolean inglesNativo) {
        return EstiloVentana.nuestro(idioma, inglesNativo, "Loot", "Objetos");
    }

    static String opcionExp(String idioma, boolean inglesNativo, boolean compartida) {
        String es;
        String en;
        if (compartida) {
            es = "Repartida";
            en = "Shared";
        } else {
            es = "Cada uno la suya";
            en = "Own";
        }
        return EstiloVentana.nuestro(idioma, inglesNativo, en, es);
    }

    static String opcionObjetos(String idioma, boolean inglesNativo, boolean compartida) {
        String es;
        String en;
        if (compartida) {
            es = "Repartidos";
            en = "Shared";
        } else {
            es = "Para quien los coge";
            en = "Free-for-all";
        }
        return EstiloVentana.nuestro(idioma, inglesNativo, en, es);
    }
}
