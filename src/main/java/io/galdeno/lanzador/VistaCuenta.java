/*
 * Builds the account screen, a temple background with a scrollable column that sits on the right
 * half in landscape and below a 160dp gap in portrait. The column stacks, from top to bottom: the
 * account bar with the Silk balance, settings and sign-out; the brand; the character list; the
 * server status; the inherited notice, status, action and bar views; the play button; and the hand
 * and client toggles. pinta(), pintaPersonajes() and pintaCliente() are called later with fresh
 * data, and each one rebuilds or relabels only its own part. The hand toggle handles its own
 * clicks, while the other public views are left for the caller to wire up.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.galdeno.R;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * La cara de la cuenta: el templo de fondo y la columna con la cuenta, los
 * personajes, el servidor y el botón de jugar; a la derecha en horizontal y
 * abajo en vertical.
 */
final class VistaCuenta extends PielLanzador {
    /** Alterna entre el mando para diestros y el de zurdos. */
    final TextView mano;
    /** Rótulo del cliente (ClienteGaldeNo). */
    final TextView cliente;
    /** Cerrar sesión. */
    final TextView salir;
    /** Ajustes del lanzador. */
    final ImageView ajustes;

	private final boolean horizontal;
    /**
     * silk shows "Silk —" until pinta() receives a "silk" object with a total.
     */
    private final TextView nombreCuenta , silk;
    private final LinearLayout listaPersonajes, servidor;

    VistaCuenta(Context c, boolean h, String usuario) {
        super(c);
        horizontal = h;

        mano = linea();
        // The text is filled right away from the stored preference, because linea() creates the
        // view empty.
        pintaMano();
        mano.setOnClickListener(v -> {
            // Stores the flipped choice before repainting, since pintaMano() reads it back from
            // ManoGaldeNo.
            ManoGaldeNo.fija(c, !ManoGaldeNo.zurdo(c));
            pintaMano();
        });

        cliente = linea();
        pintaCliente();

        salir = sombreado(texto(IdiomaJuego.tr("Sign out", "Cerrar sesión"), 16, 0xFFD8CDB6, Marca.texto(c)));
        salir.setGravity(Gravity.CENTER_VERTICAL);
        salir.setPadding(dp(12), dp(14), 0, dp(14));

        ajustes = new ImageView(c);
        ajustes.setImageBitmap(AssetsMando.de(c, "menu/settings.png"));
        ajustes.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ajustes.setPadding(dp(5), dp(5), dp(5), dp(5));
        ajustes.setContentDescription(IdiomaJuego.tr("Settings", "Ajustes"));

        // The username is shown exactly as it is passed in.
        nombreCuenta = sombreado(texto(usuario, 17, 0xFFF6EFE0, Marca.fuerte(c)));
        silk = sombreado(texto("Silk —", 17, 0xFFF0C870, Marca.fuerte(c)));

        listaPersonajes = new LinearLayout(c);
        listaPersonajes.setOrientation(LinearLayout.VERTICAL);

        // "Mirando cómo está el servidor…" hasta que pinta() recibe sus datos.
        servidor = new LinearLayout(c);
        servidor.setOrientation(LinearLayout.VERTICAL);
        servidor.setGravity(Gravity.END);
        servidor.addView(sombreado(texto(IdiomaJuego.tr("Checking the server…", "Mirando cómo está el servidor…"), 16, 0xFFD8CDB6, Marca.texto(c))));

        FrameLayout escenario = new FrameLayout(c);
        escenario.setBackgroundColor(0xFF0D0F1A);

        ImageView templo = new ImageView(c);
        templo.setImageResource(R.drawable.ss_templo);
        templo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        escenario.addView(templo, lleno());

        LinearLayout arriba_abajo = new LinearLayout(c);
        arriba_abajo.setOrientation(h ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        View panel = columnaDerecha();
        if (h) {
            // In landscape, weights of 1.1 to 1 give the panel about 1/2.1, or roughly 48%, of the
            // width, with the empty spacer on the left.
            arriba_abajo.addView(new View(c), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.1f));
            arriba_abajo.addView(panel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        } else {
            // In portrait, a fixed 160dp spacer sits on top, and the panel's 0 height with weight
            // 1 takes all the remaining height.
            arriba_abajo.addView(new View(c), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(160)));
            arriba_abajo.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        escenario.addView(arriba_abajo, lleno());

        raiz = escenario;
    }

    /** El formato de guarismos de la cuenta: 1.234.567 en español, 1,234,567 fuera. */
    private String miles(long n) {
        // Locale.US always groups with commas whatever the device locale is, so the replace
        // reliably gives periods in Spanish; for example 1234567 becomes "1,234,567" and then
        // "1.234.567".
        String s = String.format(Locale.US, "%,d", n);
        return es ? s.replace(',', '.') : s;
    }

    /** Fila de texto pulsable de al menos 48 dp de alto. */
    private TextView linea() {
        // Created with empty text; pintaMano() and pintaCliente() set the label afterwards.
        TextView v = sombreado(texto("", 16, 0xFFD8CDB6, Marca.texto(c)));
        v.setGravity(Gravity.CENTER_VERTICAL);
        v.setMinHeight(dp(48));
        v.setPadding(0, dp(12), 0, dp(12));
        v.setBackgroundColor(Color.TRANSPARENT);
        return v;
    }

    private void pintaMano() {
        // The preference is read again on every repaint, so the label follows what the click
        // listener stored.
        boolean zurdo = ManoGaldeNo.zurdo(c);
        mano.setText(IdiomaJuego.tr(
            zurdo ? "Left-handed controls  ⇄" : "Right-handed controls  ⇄",
            zurdo ? "Mando para zurdos  ⇄" : "Mando para diestros  ⇄"));
    }

    /** La columna de la derecha, con desplazamiento vertical. */
    private View columnaDerecha() {
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);

        LinearLayout barra_sup = new LinearLayout(c);
        // Rows in this column use END gravity so their contents line up on the right edge.
        barra_sup.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        barra_sup.addView(nombreCuenta);
        barra_sup.addView(silk, separado(dp(14)));
        // El engranaje de ajustes.
        LinearLayout.LayoutParams la = new LinearLayout.LayoutParams(dp(44), dp(44));
        la.leftMargin = dp(9);
        barra_sup.addView(ajustes, la);
        barra_sup.addView(salir);
        col.addView(barra_sup, ancho(dp(14)));

        LinearLayout marca_fila = new LinearLayout(c);
        marca_fila.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        ImageView icono = new ImageView(c);
        icono.setImageResource(R.drawable.ss_logo);
        icono.setScaleType(ImageView.ScaleType.FIT_CENTER);
        marca_fila.addView(icono, new LinearLayout.LayoutParams(dp(46), dp(46)));
        SpannableString marca_s = new SpannableString("SAND & STEEL");
        // The same 7 to 12 span as the small header, colouring "STEEL" gold.
        marca_s.setSpan(new ForegroundColorSpan(0xFFD9A441), 7, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView marca_tv = sombreado(texto(marca_s, 26, 0xFFF6EFE0, Marca.negra(c)));
        marca_tv.setLetterSpacing(0.12f);
        marca_fila.addView(marca_tv, separado(dp(12)));
        col.addView(marca_fila, ancho(dp(8)));

        LinearLayout filete = new LinearLayout(c);
        filete.setGravity(Gravity.END);
        filete.addView(filete(220));
        col.addView(filete, ancho(dp(14)));

        col.addView(listaPersonajes, ancho(dp(14)));
        col.addView(servidor, ancho(dp(16)));

        // The inherited notice, status text, action label, progress bar and play button are
        // stacked in this order between the server block and the hand and client row.
        col.addView(avisoUdp, ancho(dp(10)));
        textoEstado.setGravity(Gravity.END);
        col.addView(sombreado(textoEstado), ancho(dp(4)));
        accion.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        col.addView(accion, ancho(dp(4)));
        col.addView(barra, ancho(dp(12)));
        col.addView(botonJugar, ancho(dp(6)));

        // Mano y cliente, debajo del botón de jugar.
        LinearLayout fila_mano_cliente = new LinearLayout(c);
        fila_mano_cliente.setGravity(Gravity.END);
        fila_mano_cliente.addView(mano);
        fila_mano_cliente.addView(cliente, separado(dp(18)));
        col.addView(fila_mano_cliente, ancho(0));

        ScrollView scroll = new ScrollView(c);
        // fillViewport stretches the column to at least the visible height, while still letting it
        // scroll when the content is taller.
        scroll.setFillViewport(true);
        scroll.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return columna(scroll, dp(22));
    }

    /**
     * One character row: the name on top, then a detail line with the gold amount coloured
     * separately.
     */
    private View fila(Personaje p) {
        LinearLayout f = new LinearLayout(c);
        f.setOrientation(LinearLayout.VERTICAL);
        f.setGravity(Gravity.END);
        f.setPadding(0, dp(6), 0, dp(6));
        f.addView(sombreado(texto(p.nombre, 21, 0xFFF6EFE0, Marca.titulos(c))));
        // El oro va en su color, con el span justo.
        String oro = p.oroLegible(es);
        // The " · " separator is added only when there is gold text. For a 5-character detail and
        // a 5-character gold string, the text is 15 characters and the gold span covers indices 10
        // to 15.
        String antesDelOro = p.detalle(es) + (oro.isEmpty() ? "" : "  ·  ");
        SpannableString detalle = new SpannableString(antesDelOro + oro);
        if (!oro.isEmpty()) detalle.setSpan(new ForegroundColorSpan(0xFFF0C870),
            antesDelOro.length(), antesDelOro.length() + oro.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        f.addView(sombreado(texto(detalle, 16, 0xFFD8CDB6, Marca.texto(c))));
        return f;
    }

    /**
     * Wrap-content params with only a left margin, used to space items placed side by side in a
     * row.
     */
    private LinearLayout.LayoutParams separado(int margen) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = margen;
        return lp;
    }

    void pintaCliente() {
        // The label is read fresh from ClienteGaldeNo on every call, so calling this again
        // refreshes the shown client.
        cliente.setText(ClienteGaldeNo.rotulo(c));
    }

    private void pintaServidor(JSONObject s) {
        servidor.removeAllViews();
        // The server counts as up only if "estado" equals "online", ignoring case; a missing key
        // reads as empty and shows as offline.
        boolean vivo = "online".equalsIgnoreCase(s.optString("estado"));

        LinearLayout cabecera = new LinearLayout(c);
        cabecera.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        cabecera.addView(rombo(vivo ? 0xFF6FD3A0 : 0xFFC92F33), new LinearLayout.LayoutParams(dp(9), dp(9)));
        TextView estado = sombreado(texto(
            IdiomaJuego.tr(vivo ? "Server online" : "Server offline", vivo ? "Servidor abierto" : "Servidor cerrado"),
            17, 0xFFF6EFE0, Marca.fuerte(c)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(10);
        cabecera.addView(estado, lp);
        // optLong gives 0 for a missing key, so the player count is shown only for a positive
        // number.
        long conectados = s.optLong("conectados");
        if (conectados > 0) cabecera.addView(sombreado(texto("  ·  " + miles(conectados) + IdiomaJuego.tr(" playing", " jugando"), 16, 0xFFD8CDB6, Marca.texto(c))));
        servidor.addView(cabecera, ancho(dp(4)));

        // isNull is true both for a missing key and for an explicit JSON null, and either case
        // leaves no message line.
        String mensaje = s.isNull("mensaje") ? "" : s.optString("mensaje", "");
        if (!mensaje.isEmpty()) {
            TextView m = sombreado(texto(mensaje, 16, 0xFFD8CDB6, Marca.texto(c)));
            m.setGravity(Gravity.END);
            servidor.addView(m, ancho(dp(8)));
        }

        LinearLayout tasas = new LinearLayout(c);
        tasas.setGravity(Gravity.END);
        // Rates are written with an "x" prefix, so an exp value of 2.0 shows as "x2" and 1.5 as
        // "x1.5".
        tasas.addView(tasa("x" + entero(s.optDouble("exp")), "EXP"));
        tasas.addView(tasa("x" + entero(s.optDouble("drop")), "Drop"), separado(dp(16)));
        tasas.addView(tasa("x" + entero(s.optDouble("oro")), IdiomaJuego.tr("Gold", "Oro")), separado(dp(16)));
        // The maximum level is shown as a plain integer with no prefix; optInt gives 0 when the
        // key is missing.
        tasas.addView(tasa(String.valueOf(s.optInt("nivel_max")), IdiomaJuego.tr("Max level", "Nivel máx.")), separado(dp(16)));
        servidor.addView(tasas, ancho(0));
    }

    /** 2.0 queda en "2"; 1.5 se queda en "1.5". */
    private static String entero(double v) {
        // Casting to long drops the ".0" that String.valueOf(double) would print for whole
        // numbers.
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    void pinta(JSONObject me) {
        JSONObject silk_json = me.optJSONObject("silk");
        // The balance is updated only when "silk" is present, so a response without it keeps the
        // previous text.
        if (silk_json != null) silk.setText("Silk " + miles(silk_json.optLong("total")));

        JSONObject srv = me.optJSONObject("servidor");
        // A server object rebuilds the whole status block. Without one, whatever the block showed
        // is replaced by a could-not-check message.
        if (srv != null) {
            pintaServidor(srv);
        } else if (servidor.getChildCount() > 0) {
            servidor.removeAllViews();
            servidor.addView(sombreado(texto(IdiomaJuego.tr("We couldn't check the server right now.", "No pudimos ver cómo está el servidor."), 16, 0xFFD8CDB6, Marca.texto(c))));
        }
    }

    void pintaPersonajes(List<Personaje> personajes) {
        // Clearing first makes each call replace the list; an empty list shows a hint instead of
        // rows.
        listaPersonajes.removeAllViews();
        if (personajes.isEmpty()) {
            // Sin personajes, un aviso en su lugar.
            TextView vacio = sombreado(texto(IdiomaJuego.tr(
                "No characters yet. Press Play and create your first one in the game.",
                "Aún no tienes personajes. Pulsa Jugar y crea el primero dentro del juego."),
                16, 0xFFD8CDB6, Marca.texto(c)));
            vacio.setGravity(Gravity.END);
            listaPersonajes.addView(vacio, ancho(0));
            return;
        }
        for (int i = 0; i < personajes.size(); i++) {
            // Separators go only between rows, so three characters give three rows and two
            // separators.
            if (i > 0) listaPersonajes.addView(separador());
            listaPersonajes.addView(fila(personajes.get(i)), ancho(0));
        }
    }
}
