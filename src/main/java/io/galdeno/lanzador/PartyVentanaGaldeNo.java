/*
 * Builds a scrollable column for the party window and refreshes it from a JSON state object on
 * each actualiza call. The column holds a two-line title, a divider, a notice shown outside a
 * party, the member rows, a line of sharing modes and a footer of four buttons. Every button
 * forwards its tap to the shared channel as pulsa(3, n, id): n is 0 to 3 for the footer buttons,
 * and 4 with the member id for kicking. Member rows are rebuilt only when a signature of leader
 * flag, leader id and member ids changes. Otherwise the existing Fila objects keep their views and
 * only their texts and gauges are rewritten.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contenido propio de la ventana Party: titulo con los ajustes, y una fila por miembro con sus medidores
 * y el boton de expulsar. Solo pinta lo que llega, sin decidir nada.
 */
final class PartyVentanaGaldeNo implements ContenidoVentana {

    private final android.content.Context contexto;
    private final float escala;
    private final boolean es;
    private final CanalVentanas canal;
    private final LinearLayout filas;
    private final TextView titulo;
    private final TextView vacia;
    private final TextView modos;
    private final TextView invitar;
    private final TextView ajustes;
    private final TextView buscar;
    private final TextView salir;
    private final ScrollView raiz;
    /**
     * Holds the Fila objects in the same order as their views in filas; it is a raw List, so it is
     * cast back to List<Fila> when iterated.
     */
    private final List vistas = new ArrayList<>();
    /**
     * Any computed signature contains at least the leader flag and a '|', so this empty start
     * value guarantees that the first actualiza builds the rows.
     */
    private String firma = "";

    PartyVentanaGaldeNo(android.content.Context contexto, float escala, boolean es, CanalVentanas canal) {
        this.contexto = contexto;
        this.escala = escala;
        this.es = es;
        this.canal = canal;
        LinearLayout columna = new LinearLayout(contexto);
        columna.setOrientation(LinearLayout.VERTICAL);
        int relleno = px(6f);
        columna.setPadding(relleno, relleno, relleno, relleno);

        titulo = EstiloVentana.titulo(contexto, escala, "");
        titulo.setSingleLine(false);
        titulo.setMaxLines(2);
        columna.addView(titulo);
        View linea = EstiloVentana.linea(contexto);
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.max(1, Math.round(0.75f * escala)));
        pl.topMargin = px(4f);
        pl.bottomMargin = px(4f);
        columna.addView(linea, pl);
        vacia = EstiloVentana.rotulo(contexto, escala,
                IdiomaJuego.tr("You are not in a party", "No est\u00e1s en ninguna party"));
        columna.addView(vacia);
        filas = new LinearLayout(contexto);
        filas.setOrientation(LinearLayout.VERTICAL);
        columna.addView(filas);
        /* Modos de reparto de experiencia y objetos, bajo la lista. */
        modos = EstiloVentana.rotulo(contexto, escala, "");
        modos.setTextColor(0xFFF0C870);
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pm.topMargin = px(8f);
        columna.addView(modos, pm);
        /* Botones al pie: cada uno avisa al canal con su indice. */
        LinearLayout pie = new LinearLayout(contexto);
        pie.setGravity(Gravity.CENTER);
        invitar = EstiloVentana.boton(contexto, escala, "", true, () -> canal.pulsa(3, 0, 0));
        ajustes = EstiloVentana.boton(contexto, escala, "", false, () -> canal.pulsa(3, 1, 0));
        buscar = EstiloVentana.boton(contexto, escala, "", false, () -> canal.pulsa(3, 2, 0));
        salir = EstiloVentana.boton(contexto, escala, "", false, () -> canal.pulsa(3, 3, 0));
        for (TextView b : new TextView[]{invitar, ajustes, buscar, salir}) {
            // Zero width with weight 1 makes the four buttons split the footer width equally, each
            // 24 dp tall.
            LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(0, px(24f), 1f);
            pb.leftMargin = px(2f);
            pb.rightMargin = px(2f);
            pie.addView(b, pb);
        }
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pp.topMargin = px(8f);
        columna.addView(pie, pp);

        raiz = new ScrollView(contexto);
        // The whole column scrolls, so a long member list and the footer stay reachable inside the
        // window.
        raiz.setVerticalScrollBarEnabled(false);
        raiz.addView(columna);
    }

    @Override
    public View vista() {
        return raiz;
    }

    @Override
    public void actualiza(JSONObject estado) {
        // optInt and optLong return 0 for missing keys, so absent flags read as false and an
        // absent leader id reads as 0.
        boolean enParty = estado.optInt("enParty") != 0;
        boolean lider = estado.optInt("lider") != 0;
        long idLider = estado.optLong("idLider");

        String base = EstiloVentana.nuestro(estado.optString("titulo"), es, "Party", "Party");
        // This flag must equal exactly 1, while the other flags here only need to be non-zero.
        if (estado.optInt("cualquiera") == 1)
            base += "  \u00B7  " + EstiloVentana.nuestro(estado.optString("rCualquiera"), es,
                    "invites open", "invitaciones abiertas");
        titulo.setText(base);
        modos.setText(RotulosParty.exp(estado.optString("tExp"), es, estado.optInt("modoExp") != 0)
                + "   \u00B7   " + RotulosParty.objetos(estado.optString("tItem"), es,
                estado.optInt("modoItem") != 0));
        vacia.setVisibility(enParty ? View.GONE : View.VISIBLE);
        invitar.setText(EstiloVentana.nuestro(estado.optString("rInvitar"), es, "Invite", "Invitar"));
        ajustes.setText(EstiloVentana.nuestro(estado.optString("rAjustes"), es, "Settings", "Ajustes"));
        buscar.setText(EstiloVentana.nuestro(estado.optString("rBuscar"), es, "Find", "Buscar"));
        salir.setText(EstiloVentana.nuestro(estado.optString("rSalir"), es, "Leave", "Salir"));
        // Settings is enabled only outside a party and Leave only inside one, so exactly one of
        // the two is usable at a time.
        ajustes.setEnabled(!enParty);
        salir.setEnabled(enParty);

        JSONArray miembros = estado.optJSONArray("miembros");
        // A missing member array counts as empty, which clears the rows as soon as the signature
        // changes.
        if (miembros == null) miembros = new JSONArray();

        /* La lista se recrea solo cuando cambian los miembros o el lider; si no, las filas se reutilizan. */
        StringBuilder firma = new StringBuilder(lider ? "L" : "-").append(idLider).append('|');
        for (int i = 0; i < miembros.length(); i++) {
            JSONObject m = miembros.optJSONObject(i);
            if (m != null) firma.append(m.optLong("id")).append(',');
        }
        if (!firma.toString().equals(this.firma)) {
            this.firma = firma.toString();
            // Rows must be recreated rather than patched because the Fila constructor is the only
            // place a kick button is added or left out.
            filas.removeAllViews();
            vistas.clear();
            for (int i = 0; i < miembros.length(); i++) {
                JSONObject m = miembros.optJSONObject(i);
                // Null entries are skipped here just as when the signature is built, so rows match
                // the ids in the signature.
                if (m == null) continue;
                long id = m.optLong("id");
                // A member is kickable only when the local player leads and the member is not the
                // leader.
                Fila fila = new Fila(id, lider && id != idLider);
                LinearLayout.LayoutParams pf = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                pf.topMargin = px(3f);
                filas.addView(fila.vista, pf);
                vistas.add(fila);
            }
        }

        /* Los textos de cada fila se refrescan en cada actualizacion. */
        String rNivel = EstiloVentana.nuestro(estado.optString("rNivel"), es, "Lv.", "Nv.");
        String rSinClan = EstiloVentana.nuestro(estado.optString("rSinClan"), es, "No guild", "Sin clan");
        String rExpulsar = EstiloVentana.nuestro(estado.optString("rExpulsar"), es, "Kick", "Expulsar");
        // Rows look up their member by id, not by index. With duplicate ids buscaMiembro returns
        // the first match, so both rows show that entry's data.
        for (Fila fila : (List<Fila>) vistas) {
            JSONObject m = buscaMiembro(miembros, fila.id);
            if (m == null) continue;
            // The leader's name gets a star prefix and a different colour, and both are recomputed
            // on each update.
            fila.nombre.setText((fila.id == idLider ? "\u2605 " : "") + m.optString("nombre"));
            fila.nombre.setTextColor(fila.id == idLider ? 0xFFF0C870 : 0xFFF6EFE0);
            fila.nivel.setText(rNivel + " " + m.optLong("nivel"));
            String clan = m.optString("clan");
            fila.clan.setText(clan.isEmpty() ? rSinClan : clan);
            // Gauges receive a fraction from fraccion and no label text.
            fila.hp.muestra(fraccion(m.optLong("hp"), m.optLong("hpMax")), "");
            fila.mp.muestra(fraccion(m.optLong("mp"), m.optLong("mpMax")), "");
            // Only expulsable rows carry a tagged button. On other rows the lookup finds nothing,
            // and the instanceof check skips the relabel.
            View boton = fila.vista.findViewWithTag("expulsar");
            if (boton instanceof TextView) ((TextView) boton).setText(rExpulsar);
        }
    }

    /**
     * A linear scan that returns the first entry with the id, or null; called once per row, so an
     * update costs rows times members.
     */
    private static JSONObject buscaMiembro(JSONArray miembros, long id) {
        for (int i = 0; i < miembros.length(); i++) {
            JSONObject m = miembros.optJSONObject(i);
            if (m != null && m.optLong("id") == id) return m;
        }
        return null;
    }

    /**
     * Example: hp 150 with hpMax 100 is capped at 1. A hpMax of 0 or less gives 0, which avoids
     * the division.
     */
    private static float fraccion(long actual, long max) {
        /* Sin maximo conocido la barra se queda vacia. */
        return max > 0 ? Math.min(1f, (float) actual / (float) max) : 0f;
    }

    /**
     * Converts density-independent units to pixels with this window's scale through
     * EstiloVentana.px.
     */
    private int px(float dp) {
        return EstiloVentana.px(escala, dp);
    }

    /**
     * One member row, keeping the member id and its views so actualiza can refresh texts without
     * rebuilding.
     */
    private final class Fila {
        final long id;
        final LinearLayout vista;
        final TextView nombre;
        final TextView nivel;
        final TextView clan;
        final MedidorGaldeNo hp;
        final MedidorGaldeNo mp;

        /**
         * Lays out a header (name, stretched with weight 1, then level and an optional kick
         * button), then the clan line and two 6 dp gauges for hp and mp.
         */
        Fila(long id, boolean expulsable) {
            this.id = id;
            vista = new LinearLayout(contexto);
            vista.setOrientation(LinearLayout.VERTICAL);
            vista.setBackground(EstiloVentana.franja(escala));
            int r = px(5f);
            vista.setPadding(r, r, r, r);

            LinearLayout cabecera = new LinearLayout(contexto);
            cabecera.setGravity(Gravity.CENTER_VERTICAL);
            nombre = EstiloVentana.valor(contexto, escala, "");
            nivel = EstiloVentana.rotulo(contexto, escala, "");
            cabecera.addView(nombre, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            cabecera.addView(nivel);
            if (expulsable) {
                TextView expulsar = EstiloVentana.boton(contexto, escala, "", false,
                        () -> canal.pulsa(3, 4, id));
                // The tag lets actualiza find this button later to set its label.
                expulsar.setTag("expulsar");
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, px(20f));
                bp.leftMargin = px(8f);
                cabecera.addView(expulsar, bp);
            }
            vista.addView(cabecera);
            clan = EstiloVentana.rotulo(contexto, escala, "");
            vista.addView(clan);
            hp = new MedidorGaldeNo(contexto, escala, 0xFFB8331F);
            mp = new MedidorGaldeNo(contexto, escala, 0xFF2F5E9E);
            LinearLayout.LayoutParams ph = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(6f));
            ph.topMargin = px(3f);
            vista.addView(hp, ph);
            LinearLayout.LayoutParams pmn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(6f));
            pmn.topMargin = px(2f);
            vista.addView(mp, pmn);
        }
    }
}
