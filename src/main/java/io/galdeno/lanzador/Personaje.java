package io.galdeno.lanzador;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lo que se sabe de un personaje: nombre y nivel, y lo que complete el bridge. */
final class Personaje {
    final String nombre;
    final int nivel;
    /* Datos que completa el bridge (vacios y oro -1 hasta entonces): faccion, region y oro. */
    String faccion = "";
    String region = "";
    long oro = -1;

    Personaje(String nombre, int nivel) {
        this.nombre = nombre;
        this.nivel = nivel;
    }

    /** Completa la lista con los datos del bridge, cruzados por nombre. */
    static void completa(List lista, JSONArray array) {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) continue;
            // Names are compared ignoring case. Every character with that name is updated, and a
            // later array entry overwrites an earlier one.
            for (Personaje p : (List<Personaje>) lista) {
                if (!p.nombre.equalsIgnoreCase(o.optString("nombre"))) continue;
                // Only "chinese" and "european" are kept, in lower case; any other value becomes
                // empty.
                p.faccion = faccion(o.optString("faccion", ""));
                // An explicit JSON null counts as missing, so it is not stored as text.
                p.region = o.isNull("region") ? "" : o.optString("region", "");
                p.oro = o.isNull("oro") ? -1 : o.optLong("oro", -1);
            }
        }
    }

    /** La lista de personajes que manda el bridge; vacia si no llega nada. */
    static List delBridge(JSONArray array) {
        List lista = new ArrayList();
        if (array == null) return lista;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) continue;
            // Entries with a missing or blank name are dropped, and a missing nivel becomes 0.
            String nombre = o.optString("nombre", "").trim();
            if (nombre.isEmpty()) continue;
            lista.add(new Personaje(nombre, o.optInt("nivel")));
        }
        return lista;
    }

    private static String faccion(String valor) {
        String f = valor.toLowerCase(Locale.ROOT);
        return "chinese".equals(f) || "european".equals(f) ? f : "";
    }

    /** Nivel, faccion y region en una linea. */
    String detalle(boolean es) {
        StringBuilder s = new StringBuilder(IdiomaJuego.tr("Lv ", "Nv ")).append(nivel);
        if ("chinese".equals(faccion)) s.append(" · ").append(IdiomaJuego.tr("Chinese", "China"));
        else if ("european".equals(faccion)) s.append(" · ").append(IdiomaJuego.tr("European", "Europa"));
        if (!region.isEmpty()) s.append(" · ").append(region);
        return s.toString();
    }

    /** El oro con separador de miles (punto en espanol); vacio si el bridge no lo tenia. */
    String oroLegible(boolean es) {
        // -1 means unknown gold, which shows as an empty string.
        if (oro < 0) return "";
        // Locale.US always uses commas: 1234567 gives "1,234,567", and the Spanish text turns it
        // into "1.234.567".
        String numero = String.format(Locale.US, "%,d", oro);
        return IdiomaJuego.f("%s gold", "%s de oro", es ? numero.replace(',', '.') : numero);
    }
}
