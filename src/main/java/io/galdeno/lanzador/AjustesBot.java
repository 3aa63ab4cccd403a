/*
 * Stores bot settings for each character in Android SharedPreferences, as a JSON string under a
 * key made from the trimmed, lowercased character name. `de` rebuilds an instance from that JSON,
 * clamping numbers and using defaults for missing keys. `guarda` saves it by taking the export
 * from `json` and overwriting the keys whose stored shape must round-trip through `de`.
 * `json(boolean)` builds a different export shape: skill lists cut down to ids, only the first
 * imbue placed before the buffs, name strings split into arrays, and targeted party buffs listed
 * separately. `sigueRangos` and `huerfanos` check the stored skill ids against current id maps.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Ajustes del bot guardados por personaje. */
final class AjustesBot {
    static final String[] BERSERK = {"nunca", "lleno", "gigantes", "unicos", "rodeado"};
    /**
     * Subtype names for each loot group. `json` writes one boolean per name and `de` reads only
     * these names, so a key in subtiposFuera outside these arrays is neither saved nor loaded.
     */
    static final String[] SUB_ALQUIMIA = {"piedras_magicas", "piedras_especiales", "piedras_atributo", "tablillas", "materiales", "elementos", "piedras_cavidad"};
    static final String[] SUB_REFUERZO = {"elixires", "elixires_avanzados", "polvos"};
    static final String[] SUB_OTROS = {"pociones", "pildoras", "pergaminos", "municion", "monedas", "mercancia", "mision", "mascota", "resto"};
    /**
     * Codes are uppercase, matching leeCodigos, which upper-cases every loaded code before adding
     * it to magicasFuera or atributosFuera.
     */
    static final String[] STATS_MAGICOS = {"STR", "INT", "HP", "MP", "HR", "ER", "DUR", "EVADE_BLOCK", "EVADE_CRITICAL", "FROSTBITE", "ESHOCK", "BURN", "POISON", "ZOMBIE", "ASTRAL", "ATHANASIA", "SOLID", "LUCK"};
    static final String[] STATS_ATRIBUTO = {"PA", "MA", "PD", "MD", "HR", "ER", "BR", "CRITICAL", "PAR", "MAR", "MAINT", "MDINT", "PASTR", "PDSTR"};

    /**
     * A chosen skill. A grupo of 0 counts as unknown in sigueRangos, which fills it from idGrupo
     * and then uses it to map id to the current id.
     */
    static final class Elegido {
        long id;
        long grupo;
        /** Nombres separados por comas a los que se dirige la skill. */
        String para = "";
        Elegido(long i, long g) { id = i; grupo = g; }
    }

    /**
     * Kept as given. Only the preference key is trimmed and lowercased, so "Hero " and "hero"
     * share stored settings.
     */
    final String personaje;
    boolean on;
    /**
     * On load, radio is clamped to 5–300 (150 if missing) and pagina to 0–3.
     */
    int radio = 150, pagina;
    /**
     * Lists keep their order. sigueRangos drops a repeated id within one list, but the same id may
     * appear in different lists.
     */
    final List<Elegido> ataques = new ArrayList<>(), imbue = new ArrayList<>(), buffs = new ArrayList<>(), buffsParty = new ArrayList<>();
    boolean revivir, aceptarParty;
    String permitidos = "";
    boolean invitarCercanos;
    /**
     * json exports only the first entry of each list, as ress_party and ress_skill_individual, or
     * 0 when the list is empty.
     */
    final List<Elegido> ressGrupo = new ArrayList<>(), ressUnico = new ArrayList<>();
    boolean ressIndividual;
    String ressNombres = "";
    /**
     * Defaults to true both here and when the key is missing in de.
     */
    boolean aceptarRess = true;
    String berserk = "nunca";
    /**
     * Clamped to 2–10 on load, with 3 if missing.
     */
    int berserkMobs = 3;
    /**
     * Both thresholds are clamped to 0–100 on load.
     */
    int pocionHp = 50, pocionMp = 30;
    /** Categorías de botín que se recogen. */
    boolean oro = true, sox = true, objetos = true, alquimia = true, elixires = true, otros = true;
    /** Subtipos que NO se recogen: "alquimia.piedras_magicas", "otros.pociones"… */
    final Set<String> subtiposFuera = new LinkedHashSet<>();
    /** Códigos de stats mágicos / atributos excluidos. */
    final Set<String> magicasFuera = new LinkedHashSet<>();
    final Set<String> atributosFuera = new LinkedHashSet<>();

    private AjustesBot(String personaje) {
        this.personaje = personaje;
    }

    /**
     * Clamps valor into [min, max]: acota(400, 5, 300) gives min(300, 400) = 300, then max(5, 300)
     * = 300.
     */
    private static int acota(int valor, int min, int max) {
        return Math.max(min, Math.min(max, valor));
    }

    /**
     * "  Hero " becomes "ajustes:hero". Locale.ROOT keeps the lowercasing the same whatever the
     * device locale.
     */
    private static String clave(String personaje) {
        return "ajustes:" + personaje.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns defaults when nothing is saved. If the saved string is not valid JSON, the
     * constructor throws, the exception is swallowed, and every field keeps its default.
     */
    static AjustesBot de(Context context, String personaje) {
        AjustesBot ajustes = new AjustesBot(personaje);
        String guardado = prefs(context).getString(clave(personaje), null);
        if (guardado == null) return ajustes;
        try {
            JSONObject json = new JSONObject(guardado);
            ajustes.on = json.optBoolean("on");
            // A saved 400 loads as 300; a missing key gives 150.
            ajustes.radio = acota(json.optInt("radio", 150), 5, 300);
            ajustes.pagina = acota(json.optInt("pagina"), 0, 3);
            lee(json.optJSONArray("ataques"), ajustes.ataques);
            lee(json.optJSONArray("imbue"), ajustes.imbue);
            lee(json.optJSONArray("buffs"), ajustes.buffs);
            lee(json.optJSONArray("buffs_party"), ajustes.buffsParty);
            ajustes.revivir = json.optBoolean("revivir");
            ajustes.aceptarParty = json.optBoolean("aceptar_party");
            ajustes.permitidos = json.optString("permitidos", "");
            ajustes.invitarCercanos = json.optBoolean("invitar_cercanos");
            lee(json.optJSONArray("ress_grupo"), ajustes.ressGrupo);
            lee(json.optJSONArray("ress_unico"), ajustes.ressUnico);
            ajustes.ressIndividual = json.optBoolean("ress_individual");
            ajustes.ressNombres = json.optString("ress_nombres", "");
            ajustes.aceptarRess = json.optBoolean("aceptar_ress", true);
            ajustes.berserk = json.optString("berserk", "nunca");
            ajustes.berserkMobs = acota(json.optInt("berserk_mobs", 3), 2, 10);
            ajustes.pocionHp = acota(json.optInt("pocion_hp", 50), 0, 100);
            ajustes.pocionMp = acota(json.optInt("pocion_mp", 30), 0, 100);
            // Without a "botin" object all six categories stay true; inside it, each missing key
            // also reads as true.
            JSONObject botin = json.optJSONObject("botin");
            if (botin != null) {
                ajustes.oro = botin.optBoolean("oro", true);
                ajustes.sox = botin.optBoolean("sox", true);
                ajustes.objetos = botin.optBoolean("objetos", true);
                ajustes.alquimia = botin.optBoolean("alquimia", true);
                ajustes.elixires = botin.optBoolean("elixires", true);
                ajustes.otros = botin.optBoolean("otros", true);
            }
            // Solo cuentan los subtipos apagados; lo que falta se recoge.
            JSONObject fino = json.optJSONObject("botin_fino");
            if (fino != null) {
                leeSubtipos(fino.optJSONObject("alquimia"), "alquimia", SUB_ALQUIMIA, ajustes.subtiposFuera);
                leeSubtipos(fino.optJSONObject("refuerzo"), "refuerzo", SUB_REFUERZO, ajustes.subtiposFuera);
                leeSubtipos(fino.optJSONObject("otros"), "otros", SUB_OTROS, ajustes.subtiposFuera);
                // The same alquimia object also holds the excluded stat code arrays, which json
                // writes next to the subtype booleans.
                JSONObject alquimia = fino.optJSONObject("alquimia");
                if (alquimia != null) {
                    leeCodigos(alquimia.optJSONArray("magicas_fuera"), ajustes.magicasFuera);
                    leeCodigos(alquimia.optJSONArray("atributos_fuera"), ajustes.atributosFuera);
                }
            }
        } catch (Exception ignored) {}
        return ajustes;
    }

    /**
     * Saves id and grupo, and para only when it is not blank; lee reads a missing para back as an
     * empty string.
     */
    private static JSONArray escribe(List<Elegido> elegidos) throws JSONException {
        JSONArray array = new JSONArray();
        for (Elegido e : elegidos) {
            JSONObject o = new JSONObject().put("id", e.id).put("grupo", e.grupo);
            if (!e.para.trim().isEmpty()) o.put("para", e.para);
            array.put(o);
        }
        return array;
    }

    /**
     * Export form: ids only, so grupo and para are dropped.
     */
    private static JSONArray ids(List<Elegido> elegidos) {
        JSONArray array = new JSONArray();
        for (Elegido elegido : elegidos) array.put(elegido.id);
        return array;
    }

    /**
     * Skips entries that are not objects and those whose id is missing or ≤ 0 (a missing id reads
     * as 0); a missing grupo becomes 0.
     */
    private static void lee(JSONArray array, List<Elegido> destino) {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null && o.optLong("id") > 0) {
                Elegido elegido = new Elegido(o.optLong("id"), o.optLong("grupo"));
                elegido.para = o.optString("para", "");
                destino.add(elegido);
            }
        }
    }

    /**
     * " hp " is stored as "HP"; blank entries are dropped, and the set discards duplicates.
     */
    private static void leeCodigos(JSONArray array, Set<String> destino) {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            String codigo = array.optString(i, "").trim().toUpperCase(Locale.ROOT);
            if (!codigo.isEmpty()) destino.add(codigo);
        }
    }

    /**
     * A subtype is excluded only when stored as false, because missing keys read as true.
     * {"pociones": false} under group "otros" adds "otros.pociones".
     */
    private static void leeSubtipos(JSONObject objeto, String grupo, String[] tipos, Set<String> destino) {
        if (objeto == null) return;
        for (String tipo : tipos) {
            if (!objeto.optBoolean(tipo, true)) destino.add(grupo + "." + tipo);
        }
    }

    /**
     * The inner lists are the fields themselves, so removals made through their iterators in
     * sigueRangos change the settings directly.
     */
    private List<List<Elegido>> listas() {
        return Arrays.asList(ataques, imbue, buffs, buffsParty, ressGrupo, ressUnico);
    }

    /** Apaga la intención sin borrar el resto de la configuración. */
    static void marcaApagado(Context context, String personaje) {
        AjustesBot ajustes = de(context, personaje);
        if (!ajustes.on) return;
        ajustes.on = false;
        ajustes.guarda(context);
    }

    /**
     * "a, ,b " gives ["a", "b"]: each piece is trimmed and blank pieces are skipped.
     */
    private static JSONArray nombres(String texto) {
        JSONArray array = new JSONArray();
        for (String nombre : texto.split(",")) if (!nombre.trim().isEmpty()) array.put(nombre.trim());
        return array;
    }

    /**
     * Invalid stored JSON leaves the list empty. Blank names are skipped, and with nothing left
     * the list falls back to the last character used, if any.
     */
    static List<String> personajes(Context context) {
        List<String> nombres = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString("personajes_cuenta", "[]"));
            for (int i = 0; i < array.length(); i++) {
                String nombre = array.optString(i, "").trim();
                if (!nombre.isEmpty()) nombres.add(nombre);
            }
        } catch (Exception ignored) {}
        // Sin lista guardada, al menos el último personaje usado.
        String ultimo = ultimoPersonaje(context);
        if (nombres.isEmpty() && !ultimo.isEmpty()) nombres.add(ultimo);
        return nombres;
    }

    /**
     * This class's own preferences file; ultimoPersonaje reads a separate file, "galdeno".
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("galdeno_bot", Context.MODE_PRIVATE);
    }

    /**
     * Replaces the whole stored list with the given names in order; apply() writes asynchronously.
     */
    static void recuerdaPersonajes(Context context, List<Personaje> personajes) {
        JSONArray array = new JSONArray();
        for (Personaje personaje : personajes) array.put(personaje.nombre);
        prefs(context).edit().putString("personajes_cuenta", array.toString()).apply();
    }

    /**
     * One boolean per subtype name, true unless "grupo.tipo" is in subtiposFuera.
     */
    private JSONObject subtipos(String grupo, String[] tipos) throws JSONException {
        JSONObject objeto = new JSONObject();
        for (String tipo : tipos) objeto.put(tipo, subtipo(grupo + "." + tipo));
        return objeto;
    }

    /**
     * Returns an empty string when no character has been recorded.
     */
    static String ultimoPersonaje(Context context) {
        return context.getSharedPreferences("galdeno", Context.MODE_PRIVATE)
                .getString("ultimo_personaje", "");
    }

    /**
     * Starts from json(on), then overwrites keys so that de can read them back: the lists keep
     * grupo and para, buffs is stored without the prepended imbue, and permitidos and ress_nombres
     * stay raw strings because de reads them with optString. On any exception nothing is written.
     */
    void guarda(Context context) {
        try {
            JSONObject json = json(on);
            json.put("ataques", escribe(ataques));
            json.put("imbue", escribe(imbue));
            json.put("buffs", escribe(buffs));
            json.put("buffs_party", escribe(buffsParty));
            json.put("permitidos", permitidos);
            json.put("ress_grupo", escribe(ressGrupo));
            json.put("ress_unico", escribe(ressUnico));
            json.put("ress_nombres", ressNombres);
            prefs(context).edit().putString(clave(personaje), json.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** IDs guardados que no están entre los vigentes. */
    List<Long> huerfanos(Set<Long> vigentes) {
        List<Long> encontrados = new ArrayList<>();
        for (List<Elegido> lista : listas()) {
            for (Elegido elegido : lista) {
                if (!vigentes.contains(elegido.id) && !encontrados.contains(elegido.id)) {
                    encontrados.add(elegido.id);
                }
            }
        }
        return encontrados;
    }

    JSONObject json(boolean activo) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("personaje", personaje);
        json.put("on", activo);
        json.put("radio", radio);
        json.put("pagina", pagina);
        JSONObject botin = new JSONObject();
        botin.put("oro", oro);
        botin.put("sox", sox);
        botin.put("objetos", objetos);
        botin.put("alquimia", alquimia);
        botin.put("elixires", elixires);
        botin.put("otros", otros);
        json.put("botin", botin);
        json.put("revivir", revivir);
        json.put("aceptar_party", aceptarParty);
        JSONArray nombres = new JSONArray();
        for (String nombre : permitidos.split(",")) if (!nombre.trim().isEmpty()) nombres.put(nombre.trim());
        json.put("permitidos", nombres);
        json.put("invitar_cercanos", invitarCercanos);
        json.put("ress_party", ressGrupo.isEmpty() ? 0L : ressGrupo.get(0).id);
        json.put("ress_skill_individual", ressUnico.isEmpty() ? 0L : ressUnico.get(0).id);
        json.put("ress_individual", ressIndividual);
        json.put("ress_nombres", nombres(ressNombres));
        json.put("aceptar_ress", aceptarRess);
        json.put("ataques", ids(ataques));
        // Solo el primer imbue va delante de los buffs.
        List<Elegido> imbueSeguro = new ArrayList<>(imbue.subList(0, Math.min(1, imbue.size())));
        List<Elegido> buffsConImbue = new ArrayList<>(imbueSeguro);
        buffsConImbue.addAll(buffs);
        json.put("buffs", ids(buffsConImbue));
        json.put("buffs_party", ids(buffsParty));
        json.put("berserk", berserk);
        json.put("berserk_mobs", berserkMobs);
        json.put("pocion_hp", pocionHp);
        json.put("pocion_mp", pocionMp);
        JSONObject fino = new JSONObject();
        JSONObject alquimia = subtipos("alquimia", SUB_ALQUIMIA);
        // Codes are written in insertion order, since both sets are LinkedHashSets.
        alquimia.put("magicas_fuera", new JSONArray(magicasFuera));
        alquimia.put("atributos_fuera", new JSONArray(atributosFuera));
        fino.put("alquimia", alquimia);
        fino.put("refuerzo", subtipos("refuerzo", SUB_REFUERZO));
        fino.put("otros", subtipos("otros", SUB_OTROS));
        json.put("botin_fino", fino);
        // Buffs de party dirigidos a nombres concretos: skill + a quién.
        JSONArray dirigidos = new JSONArray();
        // Entries with blank para are left out; para "A,B" on skill 12 gives
        // {"skill":12,"nombres":["A","B"]}.
        for (Elegido elegido : buffsParty) {
            JSONArray a = nombres(elegido.para);
            if (a.length() > 0) dirigidos.put(new JSONObject().put("skill", elegido.id).put("nombres", a));
        }
        json.put("buffs_dirigidos", dirigidos);
        return json;
    }

    /**
     * clave has the form "grupo.tipo"; true removes it from the exclusion set and false adds it.
     */
    void ponSubtipo(String clave, boolean activo) {
        if (activo) subtiposFuera.remove(clave);
        else subtiposFuera.add(clave);
    }

    /**
     * Completa el grupo de cada elegido que no lo tiene, pasa su id al que indica su grupo y quita
     * los repetidos. Devuelve si algo cambió.
     */
    boolean sigueRangos(Map<Long, Long> rangos, Map<Long, Long> idGrupo) {
        boolean cambia = false;
        for (List<Elegido> lista : listas()) {
            Set<Long> vistos = new HashSet<>();
            Iterator<Elegido> it = lista.iterator();
            while (it.hasNext()) {
                Elegido elegido = it.next();
                // The group is filled only when it is 0 and idGrupo has a non-zero group for the
                // current id.
                Long grupo = elegido.grupo == 0 ? idGrupo.get(elegido.id) : null;
                if (grupo != null && grupo != 0) {
                    elegido.grupo = grupo;
                    cambia = true;
                }
                // rangos maps group to current id: grupo 40 mapped to 1205 replaces an id of 1180
                // with 1205.
                grupo = elegido.grupo == 0 ? null : rangos.get(elegido.grupo);
                if (grupo != null && grupo != elegido.id) {
                    elegido.id = grupo;
                    cambia = true;
                }
                if (!vistos.add(elegido.id)) { // id repetido en la misma lista
                    // The check runs after remapping, so two old ids that map to the same current
                    // id collapse into the first entry.
                    it.remove();
                    cambia = true;
                }
            }
        }
        return cambia;
    }

    /**
     * Any key that was never excluded, including unknown keys, reads as picked up.
     */
    boolean subtipo(String clave) {
        return !subtiposFuera.contains(clave);
    }
}
