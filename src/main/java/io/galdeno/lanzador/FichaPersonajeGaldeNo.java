/*
 * Builds a scrollable character sheet once, in the constructor, and refills it from a JSON object
 * each time actualiza is called. The constructor creates every label, value and meter with empty
 * text and keeps them in fields. actualiza then writes texts, meter fractions and button states
 * into those same views, so nothing is rebuilt between updates. Each label passes a JSON-supplied
 * string plus English and Spanish defaults to EstiloVentana, chosen by es. The two "+" buttons
 * send key presses through canal and are enabled only while the JSON reports free stat points.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Callers place the view returned by vista() and then feed data through actualiza. Until the first
 * actualiza, every text is blank and every "+" button is disabled.
 */
final class FichaPersonajeGaldeNo implements ContenidoVentana {

    private final Context contexto;
    private final float escala;
    private final boolean es;
    private final CanalVentanas canal;
    private final ScrollView raiz;

    private final TextView nombre, nivel, rExp, exp, sp;
    private final MedidorGaldeNo medExp, medSp;
    private final TextView rPuntos, puntos, rFue, fue, rInt, int_, rHp, rMp;
    private final TextView masFue, masInt;
    private final MedidorGaldeNo hp, mp;
    /**
     * Stat rows 0–3 go to the left column and 4–7 to the right. The order must match the nombres
     * and valores arrays in actualiza.
     */
    private final TextView rStat[] = new TextView[8];
    private final TextView stat[] = new TextView[8];
    private final TextView rHonor, honor, rAlias, alias, oficio, rOficioExp;
    private final MedidorGaldeNo medOficio;

    FichaPersonajeGaldeNo(Context c, float escala, boolean es, CanalVentanas canal) {
        this.contexto = c;
        this.escala = escala;
        this.es = es;
        this.canal = canal;

        LinearLayout cuerpo = new LinearLayout(c);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        int p = px(6);
        cuerpo.setPadding(p, p, p, p);

        // ── cabecera ──
        LinearLayout cab = fila();
        nombre = EstiloVentana.titulo(c, escala, "");
        nivel = EstiloVentana.valor(c, escala, "");
        nivel.setTextColor(0xFFF0C870);
        cab.addView(nombre, peso());
        cab.addView(nivel);
        cuerpo.addView(cab);
        cuerpo.addView(EstiloVentana.linea(c), separador());

        // ── experiencia y SP ──
        LinearLayout expFila = fila();
        rExp = EstiloVentana.rotulo(c, escala, "");
        exp = EstiloVentana.valor(c, escala, "");
        expFila.addView(rExp, peso());
        expFila.addView(exp);
        cuerpo.addView(expFila, conMargen());
        medExp = new MedidorGaldeNo(c, escala, 0xFFD9A441);
        cuerpo.addView(medExp, barra(11));

        LinearLayout spFila = fila();
        TextView rSp = EstiloVentana.rotulo(c, escala, "SP");
        sp = EstiloVentana.valor(c, escala, "");
        spFila.addView(rSp, peso());
        spFila.addView(sp);
        cuerpo.addView(spFila, conMargen());
        medSp = new MedidorGaldeNo(c, escala, 0xFF8FA8C8);
        cuerpo.addView(medSp, barra(5));
        cuerpo.addView(EstiloVentana.linea(c), separador());

        // ── atributos y HP/MP ──
        LinearLayout pFila = fila();
        rPuntos = EstiloVentana.rotulo(c, escala, "");
        puntos = EstiloVentana.valor(c, escala, "");
        puntos.setTextColor(0xFFF0C870);
        pFila.addView(rPuntos, peso());
        pFila.addView(puntos);
        cuerpo.addView(pFila, conMargen());

        rFue = EstiloVentana.rotulo(c, escala, "");
        fue = EstiloVentana.valor(c, escala, "");
        // Index 0 is for strength and 1 for intelligence. The index becomes the second argument of
        // canal.pulsa when the button is tapped.
        masFue = mas(0);
        cuerpo.addView(filaConBoton(rFue, fue, masFue), conMargen());

        rInt = EstiloVentana.rotulo(c, escala, "");
        int_ = EstiloVentana.valor(c, escala, "");
        masInt = mas(1);
        cuerpo.addView(filaConBoton(rInt, int_, masInt), conMargen());

        rHp = EstiloVentana.rotulo(c, escala, "");
        hp = new MedidorGaldeNo(c, escala, 0xFFB8331F);
        cuerpo.addView(filaConMedidor(rHp, hp), conMargen());

        rMp = EstiloVentana.rotulo(c, escala, "");
        mp = new MedidorGaldeNo(c, escala, 0xFF2F5E9E);
        cuerpo.addView(filaConMedidor(rMp, mp), conMargen());
        cuerpo.addView(EstiloVentana.linea(c), separador());

        // ── combate en dos columnas ──
        LinearLayout bloque = fila();
        // Baseline alignment is turned off so the two column containers are not shifted against
        // each other by their first text baseline.
        bloque.setBaselineAligned(false);
        LinearLayout col1 = new LinearLayout(c), col2 = new LinearLayout(c);
        col1.setOrientation(LinearLayout.VERTICAL);
        col2.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 8; i++) {
            rStat[i] = EstiloVentana.rotulo(c, escala, "");
            stat[i] = EstiloVentana.valor(c, escala, "");
            LinearLayout f = fila();
            f.addView(rStat[i], peso());
            f.addView(stat[i]);
            (i < 4 ? col1 : col2).addView(f, conMargen());
        }
        // Both columns have width 0 and weight 1, so they split the row evenly. pc2 adds a 10 dp
        // gap before the right column.
        LinearLayout.LayoutParams pc1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        LinearLayout.LayoutParams pc2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        pc2.leftMargin = px(10);
        bloque.addView(col1, pc1);
        bloque.addView(col2, pc2);
        cuerpo.addView(bloque);
        cuerpo.addView(EstiloVentana.linea(c), separador());

        // ── honor y oficio ──
        LinearLayout honorFila = fila();
        rHonor = EstiloVentana.rotulo(c, escala, "");
        honor = EstiloVentana.valor(c, escala, "");
        honorFila.addView(rHonor, peso());
        honorFila.addView(honor);
        cuerpo.addView(honorFila, conMargen());

        LinearLayout aliasFila = fila();
        rAlias = EstiloVentana.rotulo(c, escala, "");
        alias = EstiloVentana.valor(c, escala, "");
        aliasFila.addView(rAlias, peso());
        aliasFila.addView(alias);
        cuerpo.addView(aliasFila, conMargen());

        oficio = EstiloVentana.valor(c, escala, "");
        oficio.setTextColor(0xFFF0C870);
        cuerpo.addView(oficio, conMargen());
        rOficioExp = EstiloVentana.rotulo(c, escala, "");
        medOficio = new MedidorGaldeNo(c, escala, 0xFFD9A441);
        cuerpo.addView(filaConMedidor(rOficioExp, medOficio), conMargen());

        raiz = new ScrollView(c);
        raiz.setVerticalScrollBarEnabled(false);
        raiz.addView(cuerpo);
    }

    // ───────────────────────── layout ─────────────────────────

    private static LinearLayout.LayoutParams peso() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    private LinearLayout fila() {
        LinearLayout l = new LinearLayout(contexto);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    private LinearLayout.LayoutParams conMargen() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = px(4);
        return p;
    }

    private LinearLayout.LayoutParams barra(float altoDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, px(altoDp));
        p.topMargin = px(3);
        return p;
    }

    private LinearLayout.LayoutParams separador() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Math.round(escala * 0.75f)));
        p.topMargin = px(6);
        p.bottomMargin = px(2);
        return p;
    }

    private int px(float dp) {
        return EstiloVentana.px(escala, dp);
    }

    private LinearLayout filaConMedidor(TextView rotulo, MedidorGaldeNo medidor) {
        LinearLayout f = fila();
        // A shared minimum width makes the HP, MP and job EXP meters start at the same x position,
        // whatever their label lengths.
        rotulo.setMinWidth(px(70));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.rightMargin = px(6);
        f.addView(rotulo, p);
        // The meter takes all the width left after the label and its 6 dp margin, at a fixed
        // height of 14 dp.
        f.addView(medidor, new LinearLayout.LayoutParams(0, px(14), 1f));
        return f;
    }

    private LinearLayout filaConBoton(TextView rotulo, TextView valor, TextView boton) {
        LinearLayout f = fila();
        f.addView(rotulo, peso());
        LinearLayout.LayoutParams pv = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pv.rightMargin = px(8);
        f.addView(valor, pv);
        f.addView(boton, new LinearLayout.LayoutParams(px(26), px(22)));
        return f;
    }

    private TextView mas(int tecla) {
        TextView m = EstiloVentana.boton(contexto, escala, "+", true, () -> canal.pulsa(1, tecla, 0L));
        // The button starts disabled. actualiza turns it on only when the "puntos" value is above
        // zero, and sets it again on every update.
        m.setEnabled(false);
        return m;
    }

    private static float fraccion(long parte, long total) {
        // Returns 0 when total is zero or negative, to avoid dividing by zero, and caps the result
        // at 1. For example, hp 150 of 200 gives 0.75, and 250 of 200 gives 1.
        return total > 0 ? Math.min(1f, (float) parte / total) : 0f;
    }

    // ───────────────────────── ContenidoVentana ─────────────────────────

    @Override
    public View vista() {
        return raiz;
    }

    @Override
    public void actualiza(JSONObject d) {
        nombre.setText(d.optString("nombre"));
        int nv = d.optInt("nivel");
        // The level text is the JSON "lineaNivel" value passed to EstiloVentana.del, with "Lv. 12"
        // or "Nv. 12" built from the level number as the English or Spanish fallback.
        nivel.setText(EstiloVentana.del(d.optString("lineaNivel"), es, "Lv. " + nv, "Nv. " + nv));

        long expAct = d.optLong("exp"), expMax = d.optLong("expNivel");
        rExp.setText(EstiloVentana.nuestro(d.optString("rExp"), es, "Experience", "Experiencia"));
        // When expNivel is zero or missing, the fraction is set to -1 and the text shows the raw
        // exp instead of a percentage. Otherwise, for example, 1234 of 5000 gives 0.2468. That
        // shows as "24.68 %", and the meter reads "1234 / 5000".
        float fExp = expMax > 0 ? (float) Math.min(1d, (double) expAct / expMax) : -1f;
        exp.setText(expMax > 0
                ? String.format(Locale.ROOT, "%.2f %%", fExp * 100f)
                : String.valueOf(expAct));
        medExp.muestra(fExp, expMax > 0 ? expAct + " / " + expMax : String.valueOf(expAct));

        sp.setText(String.valueOf(d.optLong("sp")));
        // The spExp value is scaled by 400 with no clamping here. For example, 100 gives a meter
        // fraction of 0.25.
        medSp.muestra(d.optInt("spExp") / 400f, "");

        int puntosLibres = d.optInt("puntos");
        rPuntos.setText(EstiloVentana.nuestro(d.optString("rPuntos"), es,
                "Stat points", "Puntos por repartir"));
        puntos.setText(String.valueOf(puntosLibres));
        rFue.setText(EstiloVentana.nuestro(d.optString("rFue"), es, "Strength", "Fuerza"));
        fue.setText(String.valueOf(d.optInt("fue")));
        rInt.setText(EstiloVentana.nuestro(d.optString("rInt"), es, "Intelligence", "Inteligencia"));
        int_.setText(String.valueOf(d.optInt("int")));
        // Both buttons depend on the same free-point count, so spending the last point disables
        // both on the next update.
        masFue.setEnabled(puntosLibres > 0);
        masInt.setEnabled(puntosLibres > 0);

        rHp.setText(EstiloVentana.nuestro(d.optString("rHp"), es, "HP", "HP"));
        rMp.setText(EstiloVentana.nuestro(d.optString("rMp"), es, "MP", "MP"));
        hp.muestra(fraccion(d.optLong("hp"), d.optLong("hpMax")),
                d.optLong("hp") + " / " + d.optLong("hpMax"));
        mp.muestra(fraccion(d.optLong("mp"), d.optLong("mpMax")),
                d.optLong("mp") + " / " + d.optLong("mpMax"));

        // Each entry holds the JSON key for the label, then the English and Spanish fallbacks. Row
        // i here fills rStat[i].
        String[][] nombres = {
                {"rFis", "Phys. attack", "Ataque físico"},
                {"rDefFis", "Phys. defense", "Defensa física"},
                {"rEqFis", "Phys. balance", "Balance físico"},
                {"rAcierto", "Hit rate", "Acierto"},
                {"rMag", "Mag. attack", "Ataque mágico"},
                {"rDefMag", "Mag. defense", "Defensa mágica"},
                {"rEqMag", "Mag. balance", "Balance mágico"},
                {"rParada", "Parry rate", "Evasión"},
        };
        // Attack values are shown as "min ~ max" ranges, for example "40 ~ 55". The balance
        // entries are copied as strings from the JSON without number formatting.
        String[] valores = {
                d.optLong("fisMin") + " ~ " + d.optLong("fisMax"),
                String.valueOf(d.optInt("defFis")),
                d.optString("eqFis"),
                String.valueOf(d.optInt("acierto")),
                d.optLong("magMin") + " ~ " + d.optLong("magMax"),
                String.valueOf(d.optInt("defMag")),
                d.optString("eqMag"),
                String.valueOf(d.optInt("parada")),
        };
        // The loop relies on nombres, valores, rStat and stat all having exactly eight entries in
        // the same order.
        for (int i = 0; i < 8; i++) {
            rStat[i].setText(EstiloVentana.nuestro(d.optString(nombres[i][0]), es, nombres[i][1], nombres[i][2]));
            stat[i].setText(valores[i]);
        }

        rHonor.setText(EstiloVentana.nuestro(d.optString("rHonor"), es, "Honor points", "Puntos de honor"));
        honor.setText(d.optString("honor"));
        rAlias.setText(EstiloVentana.nuestro(d.optString("rAlias"), es, "Job alias", "Alias de oficio"));
        alias.setText(d.optString("alias"));
        String grado = d.optString("grado");
        // The grade is appended after a dot separator only when it is not empty. For example,
        // oficio "Smith" with grado "3" shows "Smith  ·  3", and an empty grado leaves just
        // "Smith".
        oficio.setText(d.optString("oficio") + (grado.isEmpty() ? "" : "  ·  " + grado));
        rOficioExp.setText(EstiloVentana.nuestro(d.optString("rOficioExp"), es, "Job EXP", "EXP de oficio"));
        // A missing oficioMil reads as -1, and that -1 is passed straight to the meter. A present
        // value is per-mille, so 250 becomes 0.25. The meter's label comes from oficioExp as
        // given.
        int mil = d.optInt("oficioMil", -1);
        medOficio.muestra(mil >= 0 ? mil / 1000f : -1f, d.optString("oficioExp"));
    }
}
