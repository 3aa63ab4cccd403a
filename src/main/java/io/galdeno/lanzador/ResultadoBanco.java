/*
 * Keeps the state of a graphics test over several translator candidates and turns it into verdicts
 * and texts. A ResultadoBanco holds one Candidato per TraductorD3D, keyed by id in insertion
 * order. nuevo or deJson builds it, anadeResumen and anadePantalla merge session JSON onto the
 * entries already present, and decide picks the winner from those that pass. Candidato.pasa is the
 * pass rule that decide, fallados, resumen, linea and the text methods rely on. json and deJson
 * write and read the same keys, and reprueba resets chosen candidates while keeping a note of what
 * they did before.
 */
package io.galdeno.lanzador;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// La memoria de la prueba de gráficos: qué ganador salió, qué le pasó a cada
// candidato, etc.
final class ResultadoBanco {

    // ---- Por candidato ------------------------------------------------

    static final class Candidato {
        /**
         * The translator this entry measures; its id is the map key in the bank and the "id" key
         * in JSON.
         */
        final TraductorD3D t;
        /**
         * States read here are sin_probar until tried, then salio, no_arranca, murio, murio_sesion
         * or colgado; only salio can pass.
         */
        String estado = "sin_probar";
        boolean dispositivo;
        boolean pinta;
        /**
         * Verdict on the back-buffer pattern; only "negro" is singled out, in renderiza and fallo.
         */
        String patron = "sin_leer";
        double fps;
        double p95;
        int fotogramas;
        String adaptador = "";
        String error = "";

        // Lo medido en pantalla. -1 = sin leer.
        double fpsX = -1.0;
        /**
         * Screen verdict: "bien" is required to pass, while "negro" and "distinto" mark a picture
         * that did not reach the screen; any other value is reported as not checked.
         */
        String pantalla = "sin_muestras";

        // CPU de la app mientras se probaba el candidato. -1 = sin leer.
        double cpuApp = -1.0;

        /**
         * Raw screen samples, taken from session or saved JSON and written back by json()
         * unchanged.
         */
        JSONArray muestras = new JSONArray();

        // Veredictos de forma, por separado para el sombreador y la tubería fija.
        String formaSombreador = "";
        String formaFija = "";
        String formaDetalle = "";

        // Lo que se vio en la prueba anterior, antes de reprobar.
        String antes = "";

        Candidato(TraductorD3D t) {
            this.t = t;
        }

        /**
         * Rebuilds an entry from its saved JSON; an id that TraductorD3D.deId does not resolve
         * yields null, and the bank then drops the entry. Missing keys fall back to the defaults
         * of a fresh entry, e.g. no "fps_x" gives -1, meaning not read.
         */
        static Candidato deJson(JSONObject o) {
            TraductorD3D t = TraductorD3D.deId(o.optString("id"));
            if (t == null) return null;
            Candidato c = new Candidato(t);
            c.estado = o.optString("estado", c.estado);
            c.dispositivo = o.optBoolean("dispositivo");
            c.pinta = o.optBoolean("pinta");
            c.patron = o.optString("patron", c.patron);
            c.fps = o.optDouble("fps", 0);
            c.p95 = o.optDouble("p95", 0);
            c.fotogramas = o.optInt("fotogramas");
            c.adaptador = o.optString("adaptador");
            c.error = o.optString("error");

            c.fpsX = o.optDouble("fps_x", -1.0);
            c.pantalla = o.optString("pantalla", c.pantalla);
            c.cpuApp = o.optDouble("cpu_app", -1.0);
            c.formaSombreador = o.optString("forma_vs", "");
            c.formaFija = o.optString("forma_ff", "");
            c.formaDetalle = o.optString("forma_detalle", "");
            c.antes = o.optString("antes", "");
            // The sample array is replaced only when one is present.
            JSONArray m = o.optJSONArray("muestras");
            if (m != null) c.muestras = m;
            return c;
        }

        // Pintó en el búfer, o la pantalla salió bien sin un búfer negro.
        boolean renderiza() {
            // Example: pinta false, pantalla bien, patron sin_leer gives true; the same with
            // patron negro gives false, so a black buffer outweighs a good screen.
            return pinta
                    || ("bien".equals(pantalla) && !"negro".equals(patron));
        }

        /**
         * Every rule must hold: state salio, device created, a rendered image, at least 1
         * effective FPS, no broken shape and a screen verdict of bien. fallo walks the same rules
         * to name the reason when this is false.
         */
        boolean pasa() {
            if (!"salio".equals(estado) || !dispositivo) return false;
            if (!renderiza()) return false;
            if (fpsEfectivo() < 1.0) return false;

            // Una forma rota descarta al candidato.
            if (formaRota()) return false;

            return "bien".equals(pantalla);
        }

        // Pintó bien en el búfer, pero en pantalla salió negro o distinto.
        boolean pintaSinLlegar() {
            // Feeds pintanSinLlegar: the buffer drew and shapes are fine, yet the screen came out
            // black or different.
            return "salio".equals(estado) && dispositivo && pinta
                    && !formaRota()
                    && ("negro".equals(pantalla) || "distinto".equals(pantalla));
        }

        /**
         * Shapes only count as broken when the buffer drew; with pinta false the shape verdicts
         * are not looked at.
         */
        boolean formaRota() {
            return pinta && (rota(formaSombreador) || rota(formaFija));
        }

        /**
         * Exactly three shape verdicts count as broken; any other value does not.
         */
        private static boolean rota(String v) {
            return "vacia".equals(v) || "desbordada".equals(v) || "descolocada".equals(v);
        }

        // La menor entre la velocidad medida y la vista en pantalla, si se leyó.
        double fpsEfectivo() {
            // An fpsX of 0 or -1 means no screen reading, so fps alone is used; e.g. fps 45 and
            // fpsX 30 give 30, while fps 45 and fpsX -1 give 45.
            return fpsX > 0 ? Math.min(fps, fpsX) : fps;
        }

        /**
         * Returns null for a passing entry, otherwise one reason given to IdiomaJuego.tr as an
         * English and a Spanish wording. Known failed states answer first, then device, rendering,
         * shape and screen, in that order.
         */
        String fallo(boolean tras) {
            if (pasa()) return null;
            switch (estado) {
                case "sin_probar":
                    return IdiomaJuego.tr("not tested", "sin probar");
                case "no_arranca":
                    return IdiomaJuego.tr("did not start", "no arrancó");
                case "murio":
                case "murio_sesion":
                    return IdiomaJuego.tr("crashed", "se cerró");
                case "colgado":
                    return IdiomaJuego.tr("hung", "se colgó");
            }
            if (!dispositivo) return IdiomaJuego.tr("no device", "no crea el dispositivo");
            // A buffer verdict of negro is reported as black; any other non-rendering result as a
            // wrong image.
            if (!renderiza())
                return IdiomaJuego.tr(
                        "negro".equals(patron) ? "renders black" : "wrong image",
                        "negro".equals(patron) ? "pinta negro" : "imagen mal");
            if (formaRota())
                return IdiomaJuego.tr("3D shapes come out wrong", "las formas 3D salen mal");
            if ("negro".equals(pantalla))
                return IdiomaJuego.tr("black screen", "pantalla negra");
            if ("distinto".equals(pantalla))
                return IdiomaJuego.tr("wrong image on screen", "imagen mal en pantalla");
            if (!"bien".equals(pantalla))
                return IdiomaJuego.tr("screen not checked", "sin ver la pantalla");
            // For an entry in state salio, reaching here means the screen was bien and the only
            // rule left failing is fpsEfectivo below 1.
            return IdiomaJuego.tr("too slow", "demasiado lento");
        }

        /**
         * Writes the keys deJson reads, so a saved entry round-trips; several keys differ from the
         * field names, such as fps_x, cpu_app, forma_vs and forma_ff.
         */
        JSONObject json() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", t.id);
            o.put("estado", estado);
            o.put("dispositivo", dispositivo);
            o.put("pinta", pinta);
            o.put("patron", patron);
            o.put("fps", fps);
            o.put("p95", p95);
            o.put("fotogramas", fotogramas);
            o.put("adaptador", adaptador);
            o.put("error", error);
            o.put("fps_x", fpsX);
            o.put("pantalla", pantalla);
            o.put("cpu_app", cpuApp);
            o.put("muestras", muestras);
            o.put("forma_vs", formaSombreador);
            o.put("forma_ff", formaFija);
            o.put("forma_detalle", formaDetalle);
            o.put("antes", antes);
            return o;
        }
    }

    // ---- Banco ---------------------------------------------------------

    final Map candidatos = new LinkedHashMap<>();
    /**
     * Session end reason; "saltada" marks a skipped test, and "colgado" turns the running
     * candidate into colgado in anadePantalla.
     */
    String motivo = "";
    boolean descargando;
    /**
     * Only restored and saved here; nothing in this class sets it.
     */
    long cuando;

    int sesiones;
    boolean repetidaTrasCaida;
    String ultimaSesion = "";
    double cpuApp = -1.0;
    /**
     * Chosen translator, set by decide or restored from JSON; decide leaves it null while nothing
     * passes.
     */
    TraductorD3D ganador;
    String razon = "";

    // Cómo se presentó la prueba y con qué.
    String presentacion = "";
    /**
     * presentacion is kept across merges, while anadePantalla sets presenta anew on every call.
     */
    String presenta = "";

    /**
     * Rebuilds a bank from json(); entries with unknown ids are dropped, and a repeated id keeps
     * its first position but the later entry's data, as LinkedHashMap.put on an existing key does.
     * The winner is looked up again through deId.
     */
    static ResultadoBanco deJson(JSONObject o) {
        ResultadoBanco r = new ResultadoBanco();
        JSONArray arr = o.optJSONArray("candidatos");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject ci = arr.optJSONObject(i);
                Candidato c = ci != null ? Candidato.deJson(ci) : null;
                if (c != null) r.candidatos.put(c.t.id, c);
            }
        }
        r.motivo = o.optString("motivo");
        r.descargando = o.optBoolean("descargando");
        r.cuando = o.optLong("cuando");
        r.sesiones = o.optInt("sesiones");
        r.repetidaTrasCaida = o.optBoolean("repetida_tras_caida");
        r.ultimaSesion = o.optString("ultima_sesion");
        r.cpuApp = o.optDouble("cpu_app", -1.0);
        r.ganador = TraductorD3D.deId(o.optString("ganador"));
        r.razon = o.optString("razon");
        r.presentacion = o.optString("presentacion", "");
        r.presenta = o.optString("presenta", "");
        return r;
    }

    /**
     * Starts a fresh bank with one untested entry per translator, in list order; that order is the
     * tie order in decide and the order of every listing.
     */
    static ResultadoBanco nuevo(List cands) {
        ResultadoBanco r = new ResultadoBanco();
        for (Object o : cands) {
            TraductorD3D t = (TraductorD3D) o;
            r.candidatos.put(t.id, new Candidato(t));
        }
        return r;
    }

    private boolean quedaSinProbar() {
        for (Object o : candidatos.values())
            if ("sin_probar".equals(((Candidato) o).estado)) return true;
        return false;
    }

    boolean algunoPasa() {
        for (Object o : candidatos.values())
            if (((Candidato) o).pasa()) return true;
        return false;
    }

    boolean algunoProbado() {
        for (Object o : candidatos.values())
            if (!"sin_probar".equals(((Candidato) o).estado)) return true;
        return false;
    }

    // Mezcla los datos de pantalla de la sesión sobre los candidatos que ya
    // hay; no los rehace.
    void anadePantalla(JSONObject pantalla) {
        // motivo and descargando keep their value when the key is missing, but presenta falls back
        // to empty.
        motivo = pantalla.optString("motivo", motivo);
        descargando = pantalla.optBoolean("descargando", descargando);
        presenta = pantalla.optString("presenta", "");

        JSONObject por = pantalla.optJSONObject("candidatos");
        // Only entries already in the bank are updated; session ids with no entry are ignored.
        if (por != null) {
            for (Object o : candidatos.values()) {
                Candidato c = (Candidato) o;
                JSONObject d = por.optJSONObject(c.t.id);
                if (d == null) continue;
                // fps_x and cpu_app become -1 when absent, while pantalla keeps its previous
                // value.
                c.fpsX = d.optDouble("fps_x", -1.0);
                c.pantalla = d.optString("pantalla", c.pantalla);
                c.cpuApp = d.optDouble("cpu_app", -1.0);
                JSONArray m = d.optJSONArray("muestras");
                if (m != null) c.muestras = m;
            }
        }

        // El candidato en curso al acabar la sesión queda como colgado o
        // muerto en la sesión.
        Candidato en = (Candidato) candidatos.get(pantalla.optString("en_curso", ""));
        // This runs after motivo is updated above, so a session that ended as colgado marks the
        // running candidate colgado; entries already in another finished state are left alone.
        if (en != null
                && ("sin_probar".equals(en.estado) || "murio".equals(en.estado))) {
            en.estado = "colgado".equals(motivo) ? "colgado" : "murio_sesion";
        }
    }

    // Vuelca el resumen de la prueba en cada candidato.
    void anadeResumen(JSONObject jroot) {
        JSONArray arr = jroot.optJSONArray("candidatos");
        // Without a candidate list nothing changes.
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject ci = arr.optJSONObject(i);
            if (ci == null) continue;
            Candidato c = (Candidato) candidatos.get(ci.optString("candidato"));
            if (c == null) continue;
            // A row without estado is taken as murio.
            c.estado = ci.optString("estado", "murio");
            JSONObject r = ci.optJSONObject("resultado");
            // Without a result object only the error text changes; device, fps and verdicts keep
            // earlier values.
            if (r == null) {
                c.error = ci.optString("detalle", c.error);
                continue;
            }
            c.dispositivo = r.optBoolean("dispositivo");
            c.fps = r.optDouble("fps", 0);
            c.p95 = r.optDouble("p95_ms", 0);
            c.fotogramas = r.optInt("fotogramas");
            c.adaptador = r.optString("adaptador", "");
            // An explicit JSON null error is stored as empty.
            c.error = r.isNull("error") ? "" : r.optString("error", "");
            JSONObject pa = r.optJSONObject("patron");
            if (pa != null) {
                c.pinta = pa.optBoolean("pinta");
                c.patron = pa.optString("veredicto", c.patron);
            }
            JSONObject fo = r.optJSONObject("forma");
            if (fo != null) {
                JSONObject vs = fo.optJSONObject("sombreador");
                JSONObject ff = fo.optJSONObject("fija");
                c.formaSombreador = vs != null ? vs.optString("veredicto", "") : "";
                c.formaFija = ff != null ? ff.optString("veredicto", "") : "";
                // Both shape counts go into one line, e.g. "vs=bien(in 3/4 out 5/5) ff=-" when the
                // fixed-pipeline shape is missing.
                c.formaDetalle = cuenta("vs", vs) + " " + cuenta("ff", ff);
            }
        }
    }

    /**
     * Formats one shape count: label vs with veredicto bien, dentro_bien 3, dentro 4, fuera_bien 5
     * and fuera 5 gives "vs=bien(in 3/4 out 5/5)"; a missing shape gives "vs=-".
     */
    private static String cuenta(String etiqueta, JSONObject shape) {
        if (shape == null) return etiqueta + "=-";
        return String.format(java.util.Locale.US, "%s=%s(in %d/%d out %d/%d)",
                etiqueta,
                shape.optString("veredicto", "?"),
                shape.optInt("dentro_bien"),
                shape.optInt("dentro"),
                shape.optInt("fuera_bien"),
                shape.optInt("fuera"));
    }

    /**
     * Null when the translator is not in this bank.
     */
    Candidato de(TraductorD3D t) {
        return (Candidato) candidatos.get(t.id);
    }

    /**
     * Among passing entries keeps the highest fpsEfectivo, breaking ties by lower p95; equal on
     * both keeps the earlier entry, since the comparisons are strict. Example: 30 FPS with p95 40
     * ms beats 30 FPS with 50 ms, and both lose to 31 FPS.
     */
    void decide() {
        Candidato best = null;
        for (Object o : candidatos.values()) {
            Candidato c = (Candidato) o;
            if (!c.pasa()) continue;
            if (best == null
                    || c.fpsEfectivo() > best.fpsEfectivo()
                    || (c.fpsEfectivo() == best.fpsEfectivo() && c.p95 < best.p95))
                best = c;
        }
        ganador = best != null ? best.t : null;
        // With no pass, the reason tells apart some entries left untested, all tested and failed,
        // and nothing tested; with a winner, %.1f shows 29.96 as 30.0.
        razon = best != null
                ? String.format(java.util.Locale.US, "%s %.1f FPS passed", best.t.id, best.fpsEfectivo())
                : (quedaSinProbar()
                ? "nothing passed yet, some not tested: default kept"
                : (algunoProbado() ? "no DXVK works here: device not compatible"
                : "nothing tested: default kept"));
    }

    /**
     * Row text: label, technical name, then either the effective FPS or the failure reason; a
     * translator missing from the bank shows as not tested.
     */
    String detalle(TraductorD3D t, boolean tras) {
        Candidato c = de(t);
        String estado = c == null
                ? IdiomaJuego.tr("not tested", "sin probar")
                : (c.pasa()
                    ? String.format(java.util.Locale.US, "%.0f FPS", c.fpsEfectivo())
                    : c.fallo(tras));
        return t.rotulo(tras) + "  ·  " + t.tecnico() + "  ·  " + estado;
    }

    /**
     * Tested but not passing, in bank order; untested entries are left out.
     */
    List fallados() {
        List out = new ArrayList();
        for (Object o : candidatos.values()) {
            Candidato c = (Candidato) o;
            if (!"sin_probar".equals(c.estado) && !c.pasa()) out.add(c.t);
        }
        return out;
    }

    JSONObject json() throws JSONException {
        JSONObject o = new JSONObject();
        JSONArray arr = new JSONArray();
        for (Object ob : candidatos.values()) arr.put(((Candidato) ob).json());
        // The version field is written here but deJson does not read it; the winner is stored by
        // id.
        o.put("version", 3)
                .put("motivo", motivo)
                .put("descargando", descargando)
                .put("cuando", cuando)
                .put("sesiones", sesiones)
                .put("repetida_tras_caida", repetidaTrasCaida)
                .put("ultima_sesion", ultimaSesion)
                .put("cpu_app", cpuApp)
                .put("ganador", ganador != null ? ganador.id : "")
                .put("razon", razon)
                .put("presentacion", presentacion)
                .put("presenta", presenta)
                .put("candidatos", arr);
        return o;
    }

    // Lo que se lee en la casilla del candidato dentro de la lista.
    String linea(TraductorD3D t, boolean tras) {
        Candidato c = de(t);
        if (c == null || "sin_probar".equals(c.estado))
            return IdiomaJuego.tr("not tested", "sin probar");
        // fallo's text is compared with the translated too-slow wording, so only slowness gets its
        // own mark and every other failure shares one label.
        String fallo = c.fallo(false);
        if (fallo == null)
            return String.format(java.util.Locale.US, "%.0f FPS", c.fpsEfectivo());
        if (IdiomaJuego.tr("too slow", "demasiado lento").equals(fallo)) return IdiomaJuego.tr("✗ too slow", "✗ demasiado lento");
        return IdiomaJuego.tr("✗ doesn't work here", "✗ no funciona aquí");
    }

    // Se probó alguno, ninguno pasa y no queda ninguno por probar.
    boolean ningunoFunciona() {
        return algunoProbado() && !algunoPasa() && !quedaSinProbar();
    }

    // El rastro que se pega al registro de la sesión.
    String paraRegistro() {
        // A cpuApp of -1, not read, prints as -1%, and a missing screen reading prints fps_x as
        // -1.0.
        StringBuilder s = new StringBuilder();
        s.append("chosen: ").append(ganador != null ? ganador.id : "none")
                .append(" (").append(razon).append(")")
                .append(", session end: ").append(motivo)
                .append(descargando ? ", during the download" : "")
                .append(", sessions: ").append(sesiones)
                .append(String.format(java.util.Locale.US,
                        ", app CPU during the last session: %.0f%%", cpuApp));
        // The presentation part appears only when presentacion is set, and presenta only inside
        // it.
        if (!presentacion.isEmpty()) {
            s.append(", presentation: ").append(presentacion);
            if (!presenta.isEmpty()) s.append(" (").append(presenta).append(')');
        }
        s.append('\n');
        for (Object o : candidatos.values()) {
            Candidato c = (Candidato) o;
            // %-18s and %-12s pad id and state into columns so rows line up.
            s.append(String.format(java.util.Locale.US,
                    "  %-18s %-12s device=%s backbuffer=%s screen=%s fps=%.1f fps_x=%.1f p95=%.1fms"
                            + " frames=%d app_cpu=%.0f%% %s",
                    c.t.id, c.estado, c.dispositivo, c.patron,
                    c.pantalla, c.fps, c.fpsX, c.p95, c.fotogramas, c.cpuApp,
                    c.pasa() ? "PASS" : "fail"));
            // Optional details appear only when non-empty.
            if (!c.formaDetalle.isEmpty()) s.append(" shape[").append(c.formaDetalle).append(']');
            if (!c.adaptador.isEmpty()) s.append(" adapter='").append(c.adaptador).append('\'');
            if (!c.error.isEmpty()) s.append(" error='").append(c.error).append('\'');
            if (!c.antes.isEmpty()) s.append(" before='").append(c.antes).append('\'');
            s.append('\n');
        }
        return s.toString();
    }

    // Los que aún no se han probado.
    List pendientes() {
        List out = new ArrayList();
        for (Object o : candidatos.values()) {
            Candidato c = (Candidato) o;
            if ("sin_probar".equals(c.estado)) out.add(c.t);
        }
        return out;
    }

    /**
     * Retest candidates, as judged by Candidato.pintaSinLlegar, in bank order.
     */
    List pintanSinLlegar() {
        List out = new ArrayList();
        for (Object o : candidatos.values()) {
            Candidato c = (Candidato) o;
            if (c.pintaSinLlegar()) out.add(c.t);
        }
        return out;
    }

    // Reinicia los candidatos dados, guardando en `antes` lo que se vio la vez
    // anterior.
    void reprueba(List ts) {
        for (Object o : ts) {
            TraductorD3D t = (TraductorD3D) o;
            Candidato anterior = (Candidato) candidatos.get(t.id);
            // Translators not in the bank are skipped, not added.
            if (anterior == null) continue;
            // The fresh entry is untested again, and putting it under the same id keeps its place
            // in the LinkedHashMap order. Example with no presentacion: "first try:
            // backbuffer=negro screen=bien fps=12.0".
            Candidato nuevo = new Candidato(t);
            nuevo.antes = String.format(java.util.Locale.US,
                    "%s: backbuffer=%s screen=%s fps=%.1f%s",
                    presentacion.isEmpty() ? "first try" : presentacion,
                    anterior.patron, anterior.pantalla, anterior.fps,
                    presenta.isEmpty() ? "" : " (" + presenta + ")");
            candidatos.put(t.id, nuevo);
        }
    }

    // El ganador, y detrás lo que pasó con los demás.
    String resumen() {
        // A skip with nothing tested and a bank with nothing tested get fixed words before any
        // list is built.
        if ("saltada".equals(motivo) && !algunoProbado()) return "skipped";
        if (!algunoProbado()) return "no result";

        StringBuilder s = new StringBuilder();
        // Winner first, then each other tested entry joined by " · ", e.g. "A ✓ 58 FPS · B ✗"; a
        // passing non-winner still shows its FPS.
        if (ganador != null) s.append(ganador.tecnico())
                .append(" ✓ ").append(String.format(java.util.Locale.US,
                        "%.0f FPS", de(ganador).fpsEfectivo()));

        for (Object o : candidatos.values()) {
            Candidato c = (Candidato) o;
            if (c.t == ganador || "sin_probar".equals(c.estado)) continue;
            if (s.length() > 0) s.append(" · ");
            s.append(c.t.tecnico()).append(' ')
                    .append(c.pasa()
                            ? String.format(java.util.Locale.US, "%.0f FPS", c.fpsEfectivo())
                            : "✗");
        }

        // The not compatible tag is added only when entries were tested, none passed and none is
        // left untested.
        if (ganador == null && ningunoFunciona()) s.append(" (not compatible)");
        return s.toString();
    }

    // La frase para el jugador: lo que importa, antes que los números.
    String rotulo(boolean tras) {
        // Order matters: skipped, none works, no winner, then the winner's mode; a bank with
        // nothing tested and no skip falls to the unfinished message.
        if ("saltada".equals(motivo) && !algunoProbado())
            return IdiomaJuego.tr(
                    "Graphics test skipped. You can run it any time from Settings.",
                    "Prueba de gráficos saltada. Puedes hacerla cuando quieras desde Ajustes.");
        if (ningunoFunciona())
            return IdiomaJuego.tr(
                    "Your device is not compatible with Sand & Steel.",
                    "Tu dispositivo no es compatible con Sand & Steel.");
        if (ganador == null)
            return IdiomaJuego.tr(
                    "The graphics test didn't finish, so the standard mode stays.",
                    "La prueba de gráficos no terminó, así que se queda el modo de serie.");
        return IdiomaJuego.f(
                "Graphics test done. Your device runs best in %s mode.",
                "Prueba de gráficos hecha. Tu dispositivo va mejor en modo %s.",
                ganador.rotulo(tras));
    }

}
