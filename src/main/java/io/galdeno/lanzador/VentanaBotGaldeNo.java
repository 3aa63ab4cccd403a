/*
 * An in-game bot panel for the last-played character. A veil over the game holds a scrolling sheet
 * with the bot's state, a start/stop button, and editors for that character's AjustesBot; each
 * editor saves on every change. abre loads the settings, paints the sheet, then starts consulta
 * and cargaPoderes. Core calls (Nucleo.poderes, botMovil, botDetiene, botConsulta) run in order on
 * the single FONDO thread and post their results to the main-thread Handler. There, each result
 * checks that the window is still open and still on the same settings or testigo before touching
 * views. consulta repeats every 30 s while open; abierta, corre and ocupada decide the button's
 * text and whether it is enabled.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.LongConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ventana del bot dentro del juego: los ajustes del bot del personaje actual, arrancarlo, ver
 * cómo va y detenerlo.
 */
final class VentanaBotGaldeNo {

    /** Core calls run one after another, off the main thread. */
    private static final ExecutorService FONDO = Executors.newSingleThreadExecutor();

    /** Texts of AjustesBot.BERSERK, same order. */
    private static final String[][] BERSERK = {{"Never", "Nunca"}, {"With the bar full", "Con la barra llena"},
            {"Against giants", "Contra gigantes"}, {"Against uniques", "Contra únicos"},
            {"When surrounded", "Si lo rodean"}};

    /** Roles of a skill, in the order a tap walks them: lista(0..4); 5 is the imbue. */
    private static final String[][] PAPELES = {{"attack", "ataque"}, {"buff", "buff"},
            {"party buff", "buff de party"}, {"party revive", "revivir party"},
            {"single revive", "revivir a uno"}, {"imbue", "imbue"}};

    /**
     * Main-thread handler: every result from FONDO is posted here before views are touched.
     */
    private final Handler hilo = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks can cancel a pending refresh.
     */
    private final Runnable refresca = this::consulta;
    private final Activity act;
    private final Context app;
    private final MedidasGaldeNo medidas;
    private final CanalMando canal;
    private final String dirCliente;
    /**
     * One dp in pixels, passed to the EstiloVentana builders.
     */
    private final float unidad;
    private final FrameLayout raiz;
    private final LinearLayout cuerpo;
    private final ScrollView scroll;
    /** Learned skills as Nucleo.poderes gives them. */
    private final List<JSONObject> poderes = new ArrayList<>();
    private TextView estado, nota, accion;
    private LinearLayout habilidades;
    private String avisoHabilidades = "";
    private String personaje = "";
    private AjustesBot ajustes;
    private TestigosBot.Testigo testigo;
    /**
     * abierta: the window is shown, and late results are dropped once it is false. corre: the bot
     * is believed to be running, so the button offers Stop. ocupada: a start or stop is pending
     * and the button is disabled.
     */
    private boolean abierta, corre, ocupada;

    private VentanaBotGaldeNo(Activity act, MedidasGaldeNo medidas, CanalMando canal, String dirCliente) {
        this.act = act;
        this.app = act.getApplicationContext();
        this.medidas = medidas;
        this.canal = canal;
        this.dirCliente = dirCliente;
        unidad = medidas.dp(1f);
        EstiloVentana.carga(act);

        raiz = new FrameLayout(act);
        // Veil over the game: it takes every touch, and a tap on it closes the window.
        raiz.setBackgroundColor(0x99000000);
        // Returning true consumes every touch on the veil. cuerpo and scroll are clickable, so
        // touches inside the sheet stop there and do not close it.
        raiz.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) cierra();
            return true;
        });
        raiz.setVisibility(View.GONE);

        cuerpo = new LinearLayout(act);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        cuerpo.setBackground(EstiloVentana.panel(unidad));
        cuerpo.setClickable(true);
        int pad = medidas.dp(16);
        cuerpo.setPadding(pad, medidas.dp(12), pad, pad);
        scroll = new ScrollView(act);
        scroll.setClickable(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, here and in the layout params below.
        scroll.addView(cuerpo, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams celda = new FrameLayout.LayoutParams(
                Math.min(medidas.dp(420), Math.round(medidas.ancho * 0.86f)), -2, Gravity.CENTER);
        celda.topMargin = celda.bottomMargin = medidas.dp(8);
        raiz.addView(scroll, celda);
    }

    /** Builds the window hidden on the layer. */
    static VentanaBotGaldeNo instala(Activity act, FrameLayout capa, MedidasGaldeNo medidas,
                                     CanalMando canal, String dirCliente) {
        VentanaBotGaldeNo v = new VentanaBotGaldeNo(act, medidas, canal, dirCliente);
        // The veil fills the whole layer; it starts hidden.
        capa.addView(v.raiz, new FrameLayout.LayoutParams(-1, -1));
        return v;
    }

    /** Opens on the current character: its settings, then its bot's state and its skills. */
    void abre() {
        abierta = true;
        // Resets the busy flag so a start or stop from an earlier opening does not keep the button
        // disabled; its late hecho clears the flag again anyway.
        ocupada = false;
        personaje = AjustesBot.ultimoPersonaje(app);
        // No known character gives null settings: pinta then shows only the "sin_personaje"
        // notice, and consulta and cargaPoderes return early.
        ajustes = personaje.isEmpty() ? null : AjustesBot.de(app, personaje);
        poderes.clear();
        avisoHabilidades = "";
        // pinta must run first: consulta writes into the estado and accion views that it creates.
        pinta();
        raiz.setVisibility(View.VISIBLE);
        // Raises the veil above the layer's other views.
        raiz.bringToFront();
        consulta();
        cargaPoderes();
    }

    void cierra() {
        abierta = false;
        // Cancels the pending 30 s refresh; calls already queued on FONDO still finish, but their
        // posted results see abierta false and stop.
        hilo.removeCallbacks(refresca);
        raiz.setVisibility(View.GONE);
    }

    private void pinta() {
        // A full rebuild: estado, nota, accion and habilidades point at new views afterwards.
        cuerpo.removeAllViews();
        LinearLayout cabecera = new LinearLayout(act);
        cabecera.setGravity(Gravity.CENTER_VERTICAL);
        cabecera.addView(EstiloVentana.titulo(act, unidad, personaje.isEmpty() ? "Bot" : "Bot · " + personaje),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView cerrar = EstiloVentana.cruz(act, unidad);
        cerrar.setOnClickListener(v -> cierra());
        cabecera.addView(cerrar, new LinearLayout.LayoutParams(medidas.dp(26), medidas.dp(22)));
        cuerpo.addView(cabecera);

        estado = parrafo("", 0xFFF6EFE0);
        cuerpo.addView(estado, conMargen(10));
        nota = parrafo("", 0xFFEF5A43);
        nota.setVisibility(View.GONE);
        cuerpo.addView(nota, conMargen(6));
        if (ajustes == null) {
            estado.setText(TextosBot.motivo(app, "sin_personaje", null));
            return;
        }
        estado.setText(IdiomaJuego.tr("Checking the bot…", "Consultando el bot…"));
        accion = EstiloVentana.boton(act, unidad, "", true, this::pulsaAccion);
        LinearLayout.LayoutParams lpAccion = new LinearLayout.LayoutParams(-1, medidas.dp(40));
        lpAccion.topMargin = medidas.dp(10);
        cuerpo.addView(accion, lpAccion);

        seccion(IdiomaJuego.tr("Settings", "Ajustes"));
        cuerpo.addView(parrafo(IdiomaJuego.tr("Changes apply the next time you start the bot.",
                "Los cambios valen desde el próximo arranque del bot."), 0xFFC9C0AE), conMargen(2));
        // Stored pages 0..3 are shown as F1..F4.
        paso(IdiomaJuego.tr("Skill bar page", "Página de la barra"), v -> "F" + (v + 1),
                ajustes.pagina, 0, 3, 1, v -> ajustes.pagina = (int) v);
        // Radius from 5 to 300 in steps of 5.
        paso(IdiomaJuego.tr("Hunting radius", "Radio de caza"), String::valueOf,
                ajustes.radio, 5, 300, 5, v -> ajustes.radio = (int) v);
        // Thresholds are percentages 0..100 in steps of 5; 0 is a valid value.
        paso(IdiomaJuego.tr("HP potion below", "Poción de vida bajo"), v -> v + " %",
                ajustes.pocionHp, 0, 100, 5, v -> ajustes.pocionHp = (int) v);
        paso(IdiomaJuego.tr("MP potion below", "Poción de maná bajo"), v -> v + " %",
                ajustes.pocionMp, 0, 100, 5, v -> ajustes.pocionMp = (int) v);
        filaBerserk();
        casilla(IdiomaJuego.tr("Revive party members", "Revivir a la party"),
                () -> ajustes.revivir, v -> ajustes.revivir = v, null);
        casilla(IdiomaJuego.tr("Accept being revived", "Aceptar que lo revivan"),
                () -> ajustes.aceptarRess, v -> ajustes.aceptarRess = v, null);
        casilla(IdiomaJuego.tr("Accept party invitations", "Aceptar invitaciones a party"),
                () -> ajustes.aceptarParty, v -> ajustes.aceptarParty = v, null);
        casilla(IdiomaJuego.tr("Invite nearby players", "Invitar a los de cerca"),
                () -> ajustes.invitarCercanos, v -> ajustes.invitarCercanos = v, null);

        seccion(IdiomaJuego.tr("Skills", "Habilidades"));
        cuerpo.addView(parrafo(IdiomaJuego.tr("Tap a skill to change its use.",
                "Toca una habilidad para cambiar su uso."), 0xFFC9C0AE), conMargen(2));
        habilidades = new LinearLayout(act);
        habilidades.setOrientation(LinearLayout.VERTICAL);
        cuerpo.addView(habilidades, conMargen(4));
        pintaHabilidades();

        seccion(IdiomaJuego.tr("Loot", "Botín"));
        casilla(IdiomaJuego.tr("Gold", "Oro"), () -> ajustes.oro, v -> ajustes.oro = v, null);
        casilla(IdiomaJuego.tr("Rare items (SOX)", "Objetos raros (SOX)"), () -> ajustes.sox, v -> ajustes.sox = v, null);
        casilla(IdiomaJuego.tr("Equipment", "Equipo"), () -> ajustes.objetos, v -> ajustes.objetos = v, null);
        LinearLayout alquimia = new LinearLayout(act);
        alquimia.setOrientation(LinearLayout.VERTICAL);
        // This container holds the alchemy subtypes and both stone-stat grids; the Alchemy box
        // below shows or hides it.
        alquimia.addView(subtipos("alquimia", AjustesBot.SUB_ALQUIMIA));
        alquimia.addView(EstiloVentana.cabecera(act, unidad,
                IdiomaJuego.tr("Magic stones: stats kept", "Piedras mágicas: stats que se recogen")), conMargen(6));
        alquimia.addView(stats(TextosBot.stats(app, true), AjustesBot.STATS_MAGICOS, ajustes.magicasFuera));
        alquimia.addView(EstiloVentana.cabecera(act, unidad,
                IdiomaJuego.tr("Attribute stones: stats kept", "Piedras de atributo: stats que se recogen")), conMargen(6));
        alquimia.addView(stats(TextosBot.stats(app, false), AjustesBot.STATS_ATRIBUTO, ajustes.atributosFuera));
        // casilla adds its row before cuerpo.addView(alquimia), so the dependent group appears
        // directly under its box.
        casilla(IdiomaJuego.tr("Alchemy", "Alquimia"), () -> ajustes.alquimia, v -> ajustes.alquimia = v, alquimia);
        cuerpo.addView(alquimia);
        View refuerzo = subtipos("refuerzo", AjustesBot.SUB_REFUERZO);
        casilla(IdiomaJuego.tr("Elixirs and powders", "Elixires y polvos"),
                () -> ajustes.elixires, v -> ajustes.elixires = v, refuerzo);
        cuerpo.addView(refuerzo);
        View otros = subtipos("otros", AjustesBot.SUB_OTROS);
        casilla(IdiomaJuego.tr("Other items", "Otros objetos"), () -> ajustes.otros, v -> ajustes.otros = v, otros);
        cuerpo.addView(otros);
        // Returns to the top after a rebuild, whatever the previous scroll position.
        scroll.scrollTo(0, 0);
    }

    // --- Settings -------------------------------------------------------------

    private void guarda() {
        // Every editor calls this after each change, so there is no separate save step.
        if (ajustes != null) ajustes.guarda(app);
    }

    private void paso(String etiqueta, PasoGaldeNo.Texto texto, long valor, long min, long max, long salto,
                      LongConsumer pon) {
        // Wraps pon so each step change is written to ajustes and saved at once.
        PasoGaldeNo p = new PasoGaldeNo(act, unidad, texto, v -> { pon.accept(v); guarda(); });
        p.muestra(valor, min, max, salto, true);
        fila(etiqueta).addView(p, new LinearLayout.LayoutParams(medidas.dp(120), medidas.dp(30)));
    }

    /** Berserk: a button walks AjustesBot.BERSERK; the mob count counts only for "rodeado". */
    private void filaBerserk() {
        // An unknown berserk value gives indexOf -1, which is shown as index 0 ("Never").
        int actual = Math.max(0, Arrays.asList(AjustesBot.BERSERK).indexOf(ajustes.berserk));
        PasoGaldeNo mobs = new PasoGaldeNo(act, unidad, String::valueOf, v -> { ajustes.berserkMobs = (int) v; guarda(); });
        // A one-element array lets the click lambda reach the button that the same call returns.
        TextView[] b = new TextView[1];
        b[0] = EstiloVentana.boton(act, unidad, IdiomaJuego.tr(BERSERK[actual][0], BERSERK[actual][1]), false, () -> {
            // Advances cyclically: from index 4 the next is (4+1) % 5 = 0. This relies on
            // AjustesBot.BERSERK and BERSERK having the same length and order.
            int i = (Math.max(0, Arrays.asList(AjustesBot.BERSERK).indexOf(ajustes.berserk)) + 1) % BERSERK.length;
            ajustes.berserk = AjustesBot.BERSERK[i];
            guarda();
            b[0].setText(IdiomaJuego.tr(BERSERK[i][0], BERSERK[i][1]));
            // Refreshes the mob editor (range 2..10), passing whether the new mode is "rodeado".
            mobs.muestra(ajustes.berserkMobs, 2, 10, 1, "rodeado".equals(ajustes.berserk));
        });
        fila("Berserk").addView(b[0], new LinearLayout.LayoutParams(medidas.dp(150), medidas.dp(30)));
        mobs.muestra(ajustes.berserkMobs, 2, 10, 1, "rodeado".equals(ajustes.berserk));
        fila(IdiomaJuego.tr("Mobs around it", "Mobs alrededor")).addView(mobs,
                new LinearLayout.LayoutParams(medidas.dp(120), medidas.dp(30)));
    }

    /** A tick box; with depende, that view shows only while the box is ticked. */
    private void casilla(String etiqueta, BooleanSupplier lee, Consumer<Boolean> pon, View depende) {
        TextView[] c = new TextView[1];
        c[0] = EstiloVentana.casilla(act, unidad, () -> {
            // Toggles through the getter: it writes the negation of the current value, then reads
            // it back to paint the box and its dependent view.
            pon.accept(!lee.getAsBoolean());
            guarda();
            EstiloVentana.marca(c[0], unidad, lee.getAsBoolean(), true);
            if (depende != null) depende.setVisibility(lee.getAsBoolean() ? View.VISIBLE : View.GONE);
        });
        EstiloVentana.marca(c[0], unidad, lee.getAsBoolean(), true);
        if (depende != null) depende.setVisibility(lee.getAsBoolean() ? View.VISIBLE : View.GONE);
        fila(etiqueta).addView(c[0], new LinearLayout.LayoutParams(medidas.dp(24), medidas.dp(22)));
    }

    /** The subtypes of a loot group, keyed "grupo.tipo" as AjustesBot keeps them. */
    private View subtipos(String grupo, String[] tipos) {
        String[] rotulos = TextosBot.subtipos(app, grupo);
        // Each chip reads and flips the key grupo + "." + tipos[i], for example "alquimia."
        // followed by the subtype code.
        return rejilla(tipos.length, i -> rotulos[i], i -> ajustes.subtipo(grupo + "." + tipos[i]),
                i -> ajustes.ponSubtipo(grupo + "." + tipos[i], !ajustes.subtipo(grupo + "." + tipos[i])));
    }

    /** Stats of a stone kind: marked = picked up, unmarked = its code is in fuera. */
    private View stats(String[] rotulos, String[] codigos, Set<String> fuera) {
        return rejilla(codigos.length, i -> rotulos[i], i -> !fuera.contains(codigos[i]), i -> {
            // remove returns false when the code was absent, so the tap adds it; the set in
            // ajustes is changed in place.
            if (!fuera.remove(codigos[i])) fuera.add(codigos[i]);
        });
    }

    /** Two columns of chips; a tap changes one and saves. */
    private LinearLayout rejilla(int n, IntFunction<String> rotulo, IntPredicate marcada, IntConsumer cambia) {
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout fila = null;
        for (int i = 0; i < n; i++) {
            // A new row starts at each even index: five chips give rows of 2, 2 and 1.
            if (i % 2 == 0) {
                fila = new LinearLayout(act);
                col.addView(fila, conMargen(3));
            }
            final int k = i;
            TextView chip = EstiloVentana.ajustado(act, unidad, "", 12, 0xFFF6EFE0, Marca.texto(act));
            chip.setGravity(Gravity.CENTER_VERTICAL);
            chip.setPadding(medidas.dp(6), 0, medidas.dp(6), 0);
            chip.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                cambia.accept(k);
                guarda();
                // The chip is repainted from marcada after the change, so it shows the stored
                // state, not a guess.
                pintaChip(chip, rotulo.apply(k), marcada.test(k));
            });
            pintaChip(chip, rotulo.apply(k), marcada.test(k));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, medidas.dp(24), 1);
            lp.rightMargin = medidas.dp(3);
            fila.addView(chip, lp);
        }
        // With an odd count, a weighted blank spacer keeps the last chip at half width; n = 0 adds
        // nothing.
        if (n % 2 == 1) fila.addView(new View(act), new LinearLayout.LayoutParams(0, 1, 1));
        return col;
    }

    private void pintaChip(TextView chip, String texto, boolean marcada) {
        chip.setText((marcada ? "◆  " : "◇  ") + texto);
        chip.setTextColor(marcada ? 0xFFF0C870 : 0xFFF6EFE0);
        chip.setBackground(EstiloVentana.pestana(unidad, marcada));
    }

    // --- Skills ---------------------------------------------------------------

    private List<AjustesBot.Elegido> lista(int papel) {
        switch (papel) {
            case 0: return ajustes.ataques;
            case 1: return ajustes.buffs;
            case 2: return ajustes.buffsParty;
            case 3: return ajustes.ressGrupo;
            case 4: return ajustes.ressUnico;
            // Any other value, including 5, is the imbue list.
            default: return ajustes.imbue;
        }
    }

    private int papel(long id) {
        // Returns the first role whose list holds the id, or -1 when the skill has no role.
        for (int p = 0; p < PAPELES.length; p++)
            for (AjustesBot.Elegido e : lista(p)) if (e.id == id) return p;
        return -1;
    }

    /** Next role: an imbue is on or off; any other skill walks attack → … → single revive → off. */
    private void rota(JSONObject poder) {
        long id = poder.optLong("id");
        int actual = papel(id);
        // Removed first so a skill is never in two lists at once.
        if (actual >= 0) lista(actual).removeIf(e -> e.id == id);
        // Non-imbue: -1→0 (attack), 3→4, 4→-1 (off). Imbue: -1→5 and 5→-1. A non-imbue skill found
        // at index 5 gives 6, which is not below 5, so it goes off.
        int siguiente = poder.optBoolean("imbue") ? (actual < 0 ? 5 : -1) : (actual + 1 < 5 ? actual + 1 : -1);
        if (siguiente >= 0) lista(siguiente).add(new AjustesBot.Elegido(id, poder.optLong("grupo")));
    }

    private void pintaHabilidades() {
        // habilidades exists only after pinta has built the skills section for a character.
        if (habilidades == null || ajustes == null) return;
        habilidades.removeAllViews();
        if (!avisoHabilidades.isEmpty()) habilidades.addView(parrafo(avisoHabilidades, 0xFFC9C0AE));
        if (poderes.isEmpty()) return;
        // Each chip reads "name · role" while the skill has a role, and the name alone otherwise.
        habilidades.addView(rejilla(poderes.size(), i -> {
            JSONObject p = poderes.get(i);
            int papel = papel(p.optLong("id"));
            return p.optString("nombre") + (papel < 0 ? ""
                    : " · " + IdiomaJuego.tr(PAPELES[papel][0], PAPELES[papel][1]));
        }, i -> papel(poderes.get(i).optLong("id")) >= 0, i -> rota(poderes.get(i))));
    }

    /** Learned skills by name; the saved ones follow their rank, and those no longer learned go. */
    private void cargaPoderes() {
        if (ajustes == null) return;
        // The ids the game has reported as learned; when the list is empty, the core is not
        // called.
        List<Long> ids = new ArrayList<>(canal.estado().poderes);
        if (ids.isEmpty()) {
            avisoHabilidades = IdiomaJuego.tr(
                    "The game has not reported your skills yet — try again in a moment.",
                    "El juego aún no ha contado tus habilidades: prueba otra vez en un momento.");
            pintaHabilidades();
            return;
        }
        StringBuilder csv = new StringBuilder();
        // Joined with commas, for example 101,205,330.
        for (Long id : ids) { if (csv.length() > 0) csv.append(','); csv.append(id); }
        String idioma = ArranqueGaldeNo.idiomaDelCliente(act);
        // Remembers which settings object this load is for; the reply is dropped if ajustes has
        // changed since.
        AjustesBot de = ajustes;
        FONDO.execute(() -> {
            List<JSONObject> leidos = new ArrayList<>();
            boolean bien;
            try {
                // A null client language is sent as an empty string.
                JSONArray r = new JSONArray(Nucleo.poderes(dirCliente, csv.toString(), idioma == null ? "" : idioma));
                for (int i = 0; i < r.length(); i++) leidos.add(r.getJSONObject(i));
                bien = true;
            } catch (Throwable fallo) {
                bien = false;
            }
            boolean leido = bien;
            hilo.post(() -> {
                // Dropped when the window is closed or the settings were reloaded by abre.
                if (!abierta || ajustes != de) return;
                if (!leido) {
                    avisoHabilidades = IdiomaJuego.tr("Could not read your skills.", "No se pudieron leer tus habilidades.");
                } else {
                    // poderes was cleared in abre, so this fills it afresh.
                    poderes.addAll(leidos);
                    repasa(ids);
                }
                pintaHabilidades();
            });
        });
    }

    /** sigueRangos with each learned skill's "grupo", then huerfanos against the learned ids. */
    private void repasa(List<Long> aprendidas) {
        // rangos maps each skill group to the id of the learned skill in it, and idGrupo maps the
        // reverse. Skills with group 0 are skipped, and if two learned skills share a group, the
        // later one wins.
        Map<Long, Long> rangos = new HashMap<>(), idGrupo = new HashMap<>();
        for (JSONObject p : poderes) {
            long grupo = p.optLong("grupo");
            if (grupo == 0) continue;
            rangos.put(grupo, p.optLong("id"));
            idGrupo.put(p.optLong("id"), grupo);
        }
        boolean cambia = ajustes.sigueRangos(rangos, idGrupo);
        // huerfanos gives the saved ids that are not in the learned set; they are removed from all
        // six role lists and their count is reported.
        List<Long> fuera = ajustes.huerfanos(new HashSet<>(aprendidas));
        if (!fuera.isEmpty()) {
            for (int p = 0; p < PAPELES.length; p++) lista(p).removeIf(e -> fuera.contains(e.id));
            avisoHabilidades = IdiomaJuego.f("Skills you no longer have were taken out: %d.",
                    "Se quitaron habilidades que ya no tienes: %d.", fuera.size());
            cambia = true;
        }
        // Saved once, only if either step changed something.
        if (cambia) guarda();
    }

    // --- The bot --------------------------------------------------------------

    private void pulsaAccion() {
        // Taps are ignored while a call is pending or when there is no character.
        if (ocupada || ajustes == null) return;
        nota.setVisibility(View.GONE);
        ocupada = true;
        pintaAccion();
        // Stops only when the bot is believed running and a testigo is known; otherwise it starts.
        if (corre && testigo != null) para(testigo); else arranca();
    }

    /** As the bubble does: botMovil, then the testigo is kept and the hourly check scheduled. */
    private void arranca() {
        String pedido;
        try {
            // If the settings cannot be turned into JSON, an error is shown and the core is not
            // called.
            pedido = ajustes.json(true).toString();
        } catch (Exception e) {
            hecho(TextosBot.motivo(app, "json_invalido", null));
            return;
        }
        // Kept because personaje and ajustes may change if the window is reopened before the
        // reply.
        String quien = personaje;
        AjustesBot de = ajustes;
        FONDO.execute(() -> {
            String error = null;
            try {
                JSONObject r = new JSONObject(Nucleo.botMovil(pedido));
                // optString would return the text "null" for a JSON null, so isNull is checked
                // first.
                String nuevo = r.isNull("testigo") ? "" : r.optString("testigo", "");
                // Not ok gives the core's reason as the error; ok without a testigo counts as a
                // server error; ok with one saves the testigo and schedules TrabajoBot.
                if (!r.optBoolean("ok"))
                    error = TextosBot.motivo(app, r.optString("motivo", ""), r.optString("error", ""));
                else if (nuevo.isEmpty())
                    error = TextosBot.motivo(app, "error_servidor", null);
                else {
                    TestigosBot.guarda(app, quien, nuevo);
                    TrabajoBot.programa(app);
                }
            } catch (Throwable t) {
                error = TextosBot.motivo(app, "", t.getClass().getSimpleName());
            }
            String fallo = error;
            hilo.post(() -> {
                // If the window now shows the same character, its current settings are marked on;
                // otherwise the object the start was made with is.
                AjustesBot objetivo = quien.equals(personaje) ? ajustes : de;
                if (fallo == null && objetivo != null) {
                    objetivo.on = true;
                    objetivo.guarda(app);
                }
                hecho(fallo);
            });
        });
    }

    /** As ReceptorBot does: botDetiene; stopped (or unknown testigo) drops the testigo. */
    private void para(TestigosBot.Testigo t) {
        FONDO.execute(() -> {
            String error = null;
            try {
                // The core call blocks on FONDO, so it is queued behind any pending consulta or
                // skill load.
                JSONObject r = new JSONObject(Nucleo.botDetiene(t.testigo));
                String motivo = r.optString("motivo", "");
                // "testigo_invalido" means the core no longer knows the bot, so it is treated as
                // stopped and its testigo dropped.
                if (r.optBoolean("ok") || "testigo_invalido".equals(motivo)) {
                    TestigosBot.borra(app, t.personaje, t.testigo);
                    AjustesBot.marcaApagado(app, t.personaje);
                    AvisoBot.detenido(app, t.personaje, true);
                    // With no testigos left for any character, the periodic job is cancelled.
                    if (TestigosBot.todos(app).isEmpty()) TrabajoBot.cancela(app);
                } else {
                    error = TextosBot.motivo(app, motivo, r.optString("error", ""));
                }
            } catch (Throwable e) {
                error = String.valueOf(e.getMessage());
            }
            String fallo = error;
            hilo.post(() -> {
                // marcaApagado has already saved the change; this also updates the in-memory
                // settings, but only if the window still shows that character.
                if (fallo == null && ajustes != null && t.personaje.equals(personaje)) ajustes.on = false;
                hecho(fallo);
            });
        });
    }

    private void hecho(String error) {
        // Cleared even when closed, so a later abre is not left with a disabled button.
        ocupada = false;
        if (!abierta) return;
        if (error != null) {
            nota.setText(error);
            nota.setVisibility(View.VISIBLE);
        }
        // Refreshes the state, which also repaints the button.
        consulta();
    }

    /** The state of the character's bot, every 30 s while open. */
    private void consulta() {
        // Removing a pending refresh first keeps a single chain of 30 s refreshes.
        hilo.removeCallbacks(refresca);
        if (!abierta || ajustes == null) return;
        TestigosBot.Testigo t = TestigosBot.de(app, personaje);
        TestigosBot.Testigo antes = testigo;
        // A stored but empty testigo counts as no bot.
        testigo = t == null || t.testigo.isEmpty() ? null : t;
        if (testigo == null) {
            pintaEstado(null);
            return;
        }
        // A new testigo has nothing to show until the core answers.
        if (antes == null || !antes.testigo.equals(t.testigo))
            estado.setText(IdiomaJuego.tr("Checking the bot…", "Consultando el bot…"));
        // Assumed running before the core answers, so the button offers Stop right away.
        corre = true;
        pintaAccion();
        FONDO.execute(() -> {
            JSONObject r;
            try {
                r = new JSONObject(Nucleo.botConsulta(t.testigo));
            } catch (Throwable fallo) {
                r = null;
            }
            JSONObject respuesta = r;
            hilo.post(() -> {
                // Dropped if the window closed or consulta has since set another testigo object.
                if (!abierta || testigo != t) return;
                pintaEstado(respuesta);
                // The next check is scheduled only after a reply arrives, so FONDO never holds
                // more than one pending check from this chain.
                hilo.postDelayed(refresca, 30000);
            });
        });
    }

    private void pintaEstado(JSONObject r) {
        String texto;
        if (testigo == null) {
            corre = false;
            texto = IdiomaJuego.tr("The bot is off.", "El bot está apagado.");
        } else if (r == null || !r.optBoolean("ok")) {
            corre = true;
            texto = IdiomaJuego.tr("Couldn't check the bot right now.", "Ahora no se pudo consultar el bot.");
        } else if (!r.optBoolean("existe")) {
            // Same 15 min grace as TrabajoBot before a bot counts as gone.
            corre = System.currentTimeMillis() - testigo.desdeMs < 15 * 60 * 1000L;
            texto = corre ? IdiomaJuego.tr("The bot is starting…", "El bot está arrancando…")
                    : TextosBot.motivo(app, "testigo_invalido", null);
        } else if ("Terminado".equals(r.optString("estado"))) {
            corre = false;
            String[] l = TextosBot.progreso(app, r);
            texto = TextosBot.fin(app, r.isNull("motivo_fin") ? "" : r.optString("motivo_fin", ""))
                    + "\n" + l[1] + "\n" + l[2];
        } else {
            corre = true;
            // Running: every progress line, joined with newlines.
            texto = String.join("\n", TextosBot.progreso(app, r));
        }
        estado.setText(texto);
        pintaAccion();
    }

    private void pintaAccion() {
        // accion stays null until pinta has built the sheet for a character.
        if (accion == null) return;
        // ocupada with corre shows "Stopping…", ocupada alone shows "Starting…"; otherwise the
        // button offers Stop or Start.
        accion.setText(ocupada
                ? (corre ? IdiomaJuego.tr("Stopping…", "Deteniendo…") : IdiomaJuego.tr("Starting…", "Arrancando…"))
                : (corre ? IdiomaJuego.tr("Stop the bot", "Detener el bot") : IdiomaJuego.tr("Start the bot", "Arrancar el bot")));
        accion.setEnabled(!ocupada);
    }

    // --- Layout ---------------------------------------------------------------

    private LinearLayout fila(String etiqueta) {
        LinearLayout fila = new LinearLayout(act);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        TextView rotulo = EstiloVentana.rotulo(act, unidad, etiqueta);
        // The label takes the width left beside the control and wraps to at most two lines.
        rotulo.setSingleLine(false);
        rotulo.setMaxLines(2);
        fila.addView(rotulo, new LinearLayout.LayoutParams(0, -2, 1));
        // Each row is added to cuerpo here, so rows appear in the order the editors are created.
        cuerpo.addView(fila, conMargen(6));
        return fila;
    }

    private void seccion(String texto) {
        // The divider is one dp tall, never less than 1 px.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Math.max(1, Math.round(unidad)));
        lp.topMargin = medidas.dp(12);
        cuerpo.addView(EstiloVentana.linea(act), lp);
        cuerpo.addView(EstiloVentana.cabecera(act, unidad, texto), conMargen(8));
    }

    private TextView parrafo(String texto, int color) {
        return EstiloVentana.parrafo(act, unidad, texto, 13, color, Marca.texto(act));
    }

    /**
     * Full width, content height, with the given top margin in dp.
     */
    private LinearLayout.LayoutParams conMargen(int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = medidas.dp(dp);
        return lp;
    }
}
