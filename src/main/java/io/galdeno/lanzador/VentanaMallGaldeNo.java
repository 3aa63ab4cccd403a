/*
 * Builds and drives the Item Mall overlay: a dimmed full-screen layer holding a panel with a
 * category column, a two-column grid of item cards and a silk column, plus a purchase box stacked
 * above. All content is read from the JSON that datos.estado() returns. While the window is open,
 * each change reported through alCambiar runs atiendeResultado and then pinta, which clears and
 * rebuilds the categories, grid, silk rows and, when enCaja is set, the box. User actions only
 * change pestana, enCaja, unidades or nota, send a request through datos.pideAlServidor and
 * repaint. Instances come from instala; abreSiPuede and cierra toggle visibility and the
 * datos.mira flag.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Ventana del Item Mall: categorías, tarjetas de la pestaña elegida, tu
 * silk y la caja de comprar. Los datos llegan del PanelGaldeNo.
 */
final class VentanaMallGaldeNo {

    private final Activity activity;
    private final MedidasGaldeNo medidas;
    /**
     * Source of everything shown: estado() gives the JSON with mall, mallPestana and
     * mallResultado, objeto(ref) gives item names and icons, and pideAlServidor carries every
     * request the window makes.
     */
    private final PanelGaldeNo datos;
    /**
     * Client folder handed to IconosGaldeNo.pide for every interface image and item icon.
     */
    private final String dirCliente;
    /**
     * Pixels in one dp, kept for the EstiloVentana drawables that take a unit size.
     */
    private final float dpUnit;

    /**
     * Full-screen dimmed layer; GONE while closed, and a touch on it outside the panel closes the
     * mall.
     */
    private final FrameLayout raiz;

    private final LinearLayout categorias;

    /**
     * Holds rows of two cards, or a single notice text; emptied and refilled on each pinta.
     */
    private final LinearLayout rejilla;
    private final LinearLayout tuSilk;
    private final TextView notaTexto;

    /**
     * Purchase box overlay; added to raiz after the panel so it draws over it, and clickable so
     * touches on its dim area are consumed and do not reach raiz's close listener.
     */
    private final FrameLayout caja;

    /**
     * True from a successful abreSiPuede until cierra; alCambiar ignores every change while false.
     */
    private boolean abierta;

    /*
     * La pestaña elegida, las unidades y la tarjeta abierta en la caja.
     */
    private int pestana = -1;
    /**
     * Quantity for the box, kept within 1..99 by botonPaso and set back to 1 whenever a card is
     * opened.
     */
    private int unidades = 1;
    /**
     * Index into the current tab's bienes array of the card shown in the box; -1 means no box.
     */
    private int enCaja = -1;

    /*
     * El último resultado atendido. Sirve para no atenderlo dos veces.
     */
    private String resultadoVisto = "";
    /**
     * Message for the right column and the box; null shows nothing. Results and Buy set it; tab
     * changes, Cancel, opening a card and abreSiPuede clear it.
     */
    private String nota;

    /*
     * CONSTRUCCION
     */

    private VentanaMallGaldeNo(Activity activity, MedidasGaldeNo medidas,
                                 PanelGaldeNo datos, String dirCliente) {
        this.activity = activity;
        this.medidas = medidas;
        this.datos = datos;
        this.dirCliente = dirCliente;
        this.dpUnit = medidas.dp(1);
        // Called before any other EstiloVentana call below, since the panel, lines and texts are
        // all built through it.
        EstiloVentana.carga(activity);

        raiz = new FrameLayout(activity);
        raiz.setBackgroundColor(0x99000000);
        // Returning true consumes every touch on the dim layer, so nothing under the overlay
        // reacts; only ACTION_DOWN closes, so one gesture closes once.
        raiz.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) cierra();
            return true;
        });
        raiz.setVisibility(View.GONE);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(EstiloVentana.panel(dpUnit));
        // Clickable so touches inside the panel stop here and never reach raiz's close listener.
        panel.setClickable(true);
        int margen = medidas.dp(12);
        panel.setPadding(margen, medidas.dp(6), margen, margen);
        // At most 780x470 dp and never above 96% of the screen; e.g. if ancho is 1000 px and
        // dp(780) is 1560 px, the panel is 960 px wide.
        int ancho = Math.min(medidas.dp(780), Math.round(medidas.ancho * 0.96f));
        int alto = Math.min(medidas.dp(470), Math.round(medidas.alto * 0.96f));
        raiz.addView(panel,
                new FrameLayout.LayoutParams(ancho, alto, Gravity.CENTER));

        ViewGroup cabecera = fila();
        cabecera.addView(texto(IdiomaJuego.tr("Item Mall", "Item Mall"), 19,
                        0xFFF0C870, Marca.negra(activity)),
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View cerrar = EstiloVentana.cruz(activity, dpUnit);
        cerrar.setOnClickListener(pulsa(this::cierra));
        cerrar.setContentDescription(IdiomaJuego.tr("Close", "Cerrar"));
        cabecera.addView(cerrar,
                new LinearLayout.LayoutParams(medidas.dp(44), medidas.dp(44)));
        panel.addView(cabecera);

        // The divider is kept at least one pixel high even on screens where one dp rounds to zero.
        panel.addView(EstiloVentana.linea(activity),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.max(1, Math.round(dpUnit))));

        /*
         * El cuerpo: categorías a la izquierda, tarjetas en el centro y la
         * caja con tu silk a la derecha.
         */
        LinearLayout cuerpo = new LinearLayout(activity);
        cuerpo.setOrientation(LinearLayout.HORIZONTAL);
        cuerpo.setPadding(0, medidas.dp(8), 0, 0);
        // Zero height with weight 1 lets the body take all the height left under the header and
        // divider.
        panel.addView(cuerpo, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        categorias = new LinearLayout(activity);
        categorias.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollCat = new ScrollView(activity);
        scrollCat.setVerticalScrollBarEnabled(false);
        scrollCat.addView(categorias);
        cuerpo.addView(scrollCat,
                new LinearLayout.LayoutParams(medidas.dp(126),
                        ViewGroup.LayoutParams.MATCH_PARENT));

        rejilla = new LinearLayout(activity);
        rejilla.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        // Fill viewport lets the mall_back_wnd background cover the whole area even when the grid
        // is short.
        scroll.setFillViewport(true);
        scroll.addView(rejilla);
        arte(scroll, "mall_back_wnd");
        scroll.setPadding(medidas.dp(6), medidas.dp(6),
                medidas.dp(6), medidas.dp(6));
        scroll.setClipToPadding(false);
        // Weight 1 with zero width gives the grid whatever is left between the 126 dp category
        // column and the 164 dp right column.
        LinearLayout.LayoutParams pRejilla = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        pRejilla.leftMargin = medidas.dp(8);
        pRejilla.rightMargin = medidas.dp(8);
        cuerpo.addView(scroll, pRejilla);

        /*
         * La columna derecha: tu silk y, debajo, el mensaje de la tienda.
         */
        LinearLayout columna = new LinearLayout(activity);
        columna.setOrientation(LinearLayout.VERTICAL);
        cuerpo.addView(columna,
                new LinearLayout.LayoutParams(medidas.dp(164),
                        ViewGroup.LayoutParams.MATCH_PARENT));

        tuSilk = new LinearLayout(activity);
        tuSilk.setOrientation(LinearLayout.VERTICAL);
        tuSilk.setGravity(Gravity.CENTER_VERTICAL);
        tuSilk.setPadding(medidas.dp(10), medidas.dp(8),
                medidas.dp(10), medidas.dp(8));
        tuSilk.setBackground(EstiloVentana.franja(dpUnit));
        // The franja set just above stays until the client image arrives; a missing image leaves
        // it in place.
        arte(tuSilk, "mall_charac_wnd");
        columna.addView(tuSilk,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, medidas.dp(92)));

        notaTexto = texto("", 13, 0xFFF6EFE0, Marca.texto(activity));
        notaTexto.setSingleLine(false);
        notaTexto.setPadding(medidas.dp(4), medidas.dp(8), medidas.dp(4), 0);
        // Weight 1 with zero height lets the note take all height under the 92 dp silk block, so
        // long multi-line results still fit.
        columna.addView(notaTexto,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        /*
         * La caja de comprar, por encima de todo.
         */
        caja = new FrameLayout(activity);
        caja.setBackgroundColor(0x80000000);
        caja.setClickable(true);
        caja.setVisibility(View.GONE);
        raiz.addView(caja, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /*
     * Al cambiar el estado: si está abierta, atiende el resultado y repinta.
     */
    private void alCambiar() {
        // Changes while closed are not even recorded as seen results; the next change after
        // opening handles them.
        if (!abierta) return;
        atiendeResultado(datos.estado());
        pinta();
    }

    /*
     * Pone de fondo una imagen del cliente, cuando llega.
     */
    private void arte(View vista, String arte) {
        IconosGaldeNo.pide(dirCliente, "interface\\mall\\" + arte + ".ddj",
                bmp -> {
                    // A null bitmap leaves whatever background the view already had, which is why
                    // several callers set a style drawable first.
                    if (bmp != null) vista.setBackground(
                            new BitmapDrawable(activity.getResources(), bmp));
                });
    }

    /*
     * Atiende el resultado de la tienda solo si no es el ya visto.
     */
    private void atiendeResultado(JSONObject estado) {
        // A missing state or missing mallResultado both count as the empty string, so a result
        // disappearing from the state resets resultadoVisto to "".
        JSONObject res = estado == null ? null
                : estado.optJSONObject("mallResultado");
        String visto = res == null ? "" : res.toString();
        // Comparing the full JSON text means a result repeated unchanged in later state updates is
        // handled only once.
        if (visto.equals(resultadoVisto)) return;
        // alInicio is true when nothing was recorded yet or the last state had no result. Such a
        // result is only recorded, not shown, unless a note is pending (as "Buying…" after Buy),
        // so an old result already in the state when the mall opens does not appear.
        boolean alInicio = resultadoVisto.isEmpty();
        resultadoVisto = visto;
        if (res == null || alInicio && nota == null) return;

        // Unknown codes give null here, which clears any pending note.
        nota = textoResultado(res);
        int codigo = res.optInt("codigo", -1);
        // Codes 0 and 3 are handled the same: the box closes and the chosen tab is asked for
        // again, so prices and stock are reread before another purchase.
        if (codigo == 0) {
            /*
             * Comprado: cierra la caja y pide otra vez la pestaña.
             */
            cierraCaja();
            if (pestana >= 0) datos.pideAlServidor("mallTab", pestana);
        } else if (codigo == 3) {
            /*
             * El catálogo cambió: refresca y que lo mire otra vez.
             */
            cierraCaja();
            if (pestana >= 0) datos.pideAlServidor("mallTab", pestana);
        }
    }

    /**
     * Centered notice 120 dp high placed in the grid, used for the loading, empty-tab and
     * nothing-for-sale states.
     */
    private void aviso(String texto) {
        TextView v = this.texto(texto, 15,
                0xFFC9C0AE, Marca.texto(activity));
        v.setGravity(Gravity.CENTER);
        rejilla.addView(v, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, medidas.dp(120)));
    }

    /*
     * Botón de texto con el arte del cliente y su estado apretado.
     */
    private TextView botonArte(String texto, String arte, Runnable accion) {
        // The filete drawable shows until the client art arrives; then estados replaces it with
        // the art and its pressed state.
        TextView v = texto(texto, 14, 0xFFF6EFE0, Marca.titulos(activity));
        v.setGravity(Gravity.CENTER);
        v.setBackground(EstiloVentana.filete(dpUnit));
        estados(v, arte);
        v.setOnClickListener(pulsa(accion));
        return v;
    }

    /*
     * Entrada de categoría con su icono.
     */
    private View botonCategoria(String grupo, boolean activo,
                                Runnable accion) {
        LinearLayout fila = fila();
        fila.setPadding(medidas.dp(6), 0, medidas.dp(4), 0);
        // The active group and the others use different client art, chosen once per pinta since
        // every repaint rebuilds these entries.
        estados(fila, activo ? "mall_tab_on" : "mall_tab_off");

        ImageView icono = new ImageView(activity);
        icono.setScaleType(ImageView.ScaleType.FIT_CENTER);
        IconosGaldeNo.pide(dirCliente,
                "interface\\mall\\" + iconoDe(grupo) + ".ddj",
                icono::setImageBitmap);
        LinearLayout.LayoutParams pIcono = new LinearLayout.LayoutParams(
                medidas.dp(20), medidas.dp(20));
        pIcono.rightMargin = medidas.dp(5);
        fila.addView(icono, pIcono);

        TextView v = texto(rotuloGrupo(grupo), 13,
                activo ? 0xFFF0C870 : 0xFFF6EFE0,
                Marca.titulos(activity));
        // Long group names are cut with an ellipsis to stay on the single line of the 126 dp
        // column.
        v.setEllipsize(TextUtils.TruncateAt.END);
        fila.addView(v, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        fila.setOnClickListener(pulsa(accion));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, medidas.dp(40));
        p.bottomMargin = medidas.dp(3);
        fila.setLayoutParams(p);
        return fila;
    }

    /*
     * Sumar o restar del contador de cantidad.
     */
    private View botonPaso(long cuanto) {
        // Only positives get a sign added, because a negative long already prints its minus: 10
        // gives "+10" and -10 gives "-10".
        View b = botonArte((cuanto > 0 ? "+" : "") + cuanto, "mall_button",
                () -> {
                    // Clamped to 1..99: 95 plus 10 gives 99 and 5 minus 10 gives 1; the repaint
                    // rebuilds the box with the new count and total.
                    unidades = (int) Math.max(1,
                            Math.min(99, unidades + cuanto));
                    pinta();
                });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                medidas.dp(42), medidas.dp(34));
        p.leftMargin = medidas.dp(3);
        p.rightMargin = medidas.dp(3);
        b.setLayoutParams(p);
        return b;
    }

    /*
     * Subcategoría, dentro del árbol de la categoría abierta.
     */
    private View botonSub(String texto, boolean activo, Runnable accion) {
        TextView v = this.texto(texto, 12,
                activo ? 0xFFF0C870 : 0xFFD8CDB6,
                Marca.texto(activity));
        v.setGravity(Gravity.CENTER);
        v.setEllipsize(TextUtils.TruncateAt.END);
        estados(v, activo ? "mall_sub_tab_on" : "mall_sub_tab_off");
        v.setOnClickListener(pulsa(accion));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, medidas.dp(34));
        p.leftMargin = medidas.dp(10);
        p.bottomMargin = medidas.dp(3);
        v.setLayoutParams(p);
        return v;
    }

    private void cierraCaja() {
        // With enCaja at -1, pinta draws no box until a card is tapped again.
        enCaja = -1;
        caja.removeAllViews();
        caja.setVisibility(View.GONE);
    }

    /*
     * Un StateListDrawable con los estados de la imagen: apretado pinta el
     * mismo frame oscurecido por color.
     */
    private static final LightingColorFilter APRETADO =
            new LightingColorFilter(0xFFB0B0B0, 0);

    private static StateListDrawable conEstados(
            Resources res, Bitmap frame) {
        BitmapDrawable on = new BitmapDrawable(res, frame);
        // The pressed copy multiplies each colour channel by 0xB0/0xFF, about 69%, and adds
        // nothing, so it is the same frame darkened.
        on.setColorFilter(APRETADO);
        StateListDrawable d =
                new StateListDrawable();
        // A StateListDrawable uses the first state set that matches; the empty set matches
        // everything, so it must be added last or the pressed frame would never show.
        d.addState(new int[]{android.R.attr.state_pressed}, on);
        d.addState(new int[]{}, new BitmapDrawable(res, frame));
        return d;
    }

    private void elige(int pos) {
        // Tapping the active tab sends nothing. A new tab clears the note, asks for that tab and
        // repaints, which shows Loading until mallPestana for the new index arrives.
        if (pos == pestana) return;
        pestana = pos;
        nota = null;
        datos.pideAlServidor("mallTab", pos);
        pinta();
    }

    /*
     * Pone de fondo la imagen del cliente con su estado apretado, cuando llega.
     */
    private void estados(View vista, String arte) {
        IconosGaldeNo.pide(dirCliente, "interface\\mall\\" + arte + ".ddj",
                bmp -> {
                    if (bmp != null) vista.setBackground(
                            conEstados(activity.getResources(), bmp));
                });
    }

    /**
     * Horizontal row centered vertically, the base for headers, card rows, quantity, total and
     * button rows.
     */
    private LinearLayout fila() {
        LinearLayout f = new LinearLayout(activity);
        f.setOrientation(LinearLayout.HORIZONTAL);
        f.setGravity(Gravity.CENTER_VERTICAL);
        return f;
    }

    /**
     * Label over an amount with the silk icon; used twice by pintaSilk.
     */
    private View filaSilk(String nombre, long monto, int color) {
        LinearLayout fila = new LinearLayout(activity);
        fila.setOrientation(LinearLayout.VERTICAL);
        fila.setPadding(0, medidas.dp(2), 0, medidas.dp(2));

        fila.addView(texto(nombre, 12, 0xFFD8CDB6,
                Marca.etiquetas(activity)));
        fila.addView(precio(monto, 15, color));
        return fila;
    }

    /*
     * El grupo de una pestaña: sin el prefijo MALL_, lo que va hasta el
     * primer guion bajo.
     */
    private static String grupo(JSONObject pestana) {
        // E.g. MALL_AVATAR_HAT gives AVATAR and MALL_PET_C_VEHICLE gives PET; a code with no
        // further underscore is returned whole, and a null tab gives "".
        String cod = pestana == null ? "" : pestana.optString("codigo");
        if (cod.startsWith("MALL_")) cod = cod.substring(5);
        int corte = cod.indexOf('_');
        // corte must be above zero, so a code left starting with an underscore is returned whole
        // rather than as an empty group.
        return corte > 0 ? cod.substring(0, corte) : cod;
    }

    /*
     * El icono de cada grupo conocido; el resto lleva mall_hot_icon.
     */
    private static final String[][] GRUPOS = {
            {"CONSUME",  "mall_consum_icon"},
            {"AVATAR",   "mall_avatar_icon"},
            {"PET",      "mall_pet_icon"},
            {"PACKAGE",  "mall_bundle_icon"},
            {"PREMIUM",  "mall_premium_icon"},
            {"ARCHEMY",  "mall_alchemy_icon"},
    };

    private static String iconoDe(String grupo) {
        // Linear scan over the pairs of GRUPOS; the group code must match exactly.
        for (String[] g : GRUPOS) if (g[0].equals(grupo)) return g[1];
        return "mall_hot_icon";
    }

    static VentanaMallGaldeNo instala(Activity activity, FrameLayout raiz,
                                        MedidasGaldeNo medidas,
                                        CanalMando canal,
                                        PanelGaldeNo datos,
                                        String dirCliente) {
        VentanaMallGaldeNo ventana =
                new VentanaMallGaldeNo(activity, medidas, datos, dirCliente);
        // The mall layer covers the whole root frame; it stays GONE until abreSiPuede.
        raiz.addView(ventana.raiz, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        /*
         * Repinta cuando cambian los datos del panel y se cierra al perder
         * la conexión.
         */
        datos.alCambiar(ventana::alCambiar);
        // Any state update that is not both connected and ready closes the window; cierra ignores
        // the call when already closed.
        canal.escucha(est -> { if (!est.conectado || !est.listo) ventana.cierra(); });
        return ventana;
    }

    /*
     * Pasa un código a texto legible: CONSUME_ETC -{@code >} "Consume Etc".
     */
    private static String legible(String codigo) {
        StringBuilder sb = new StringBuilder();
        // Splitting on underscores and skipping empty parts means A__B gives "A B" with one space,
        // and an empty code gives "".
        for (String parte : codigo.toLowerCase(Locale.ROOT).split("_")) {
            if (parte.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(parte.charAt(0)));
            sb.append(parte.substring(1));
        }
        return sb.toString();
    }

    private View marcoIcono(JSONObject tarjeta, int ladoDp) {
        /*
         * El icono va dentro del marco.
         */
        FrameLayout obj = new FrameLayout(activity);
        arte(obj, "mall_icon_frame");
        ImageView icono = new ImageView(activity);
        icono.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The card only carries a ref; the icon path comes from the item object found by
        // datos.objeto, and without one the frame stays empty.
        JSONObject bien = datos.objeto(tarjeta.optLong("ref"));
        if (bien != null && !bien.optString("icono").isEmpty()) {
            IconosGaldeNo.pide(dirCliente, bien.optString("icono"),
                    icono::setImageBitmap);
        }
        // The icon takes 70% of the frame side: a 52 dp frame holds an icon of dp(36.4).
        int dentro = medidas.dp(ladoDp * 0.7f);
        obj.addView(icono, new FrameLayout.LayoutParams(dentro, dentro,
                Gravity.CENTER));
        return obj;
    }

    private String nombreDe(JSONObject tarjeta) {
        JSONObject bien = datos.objeto(tarjeta.optLong("ref"));
        // Without a known name the ref is shown, and packs of more than one add the count: ref
        // 4021 with porPaquete 5 shows "#4021  x5".
        String nombre = bien == null || bien.optString("nombre").isEmpty()
                ? "#" + tarjeta.optLong("ref") : bien.optString("nombre");
        if (tarjeta.optInt("porPaquete") > 1) {
            nombre += "  x" + tarjeta.optInt("porPaquete");
        }
        return nombre;
    }

    private void pinta() {
        JSONObject est = datos.estado();
        JSONObject mall = est == null ? null : est.optJSONObject("mall");

        // Every repaint starts from empty containers, so no view from an older state survives; the
        // box is rebuilt separately by pintaCaja.
        categorias.removeAllViews();
        rejilla.removeAllViews();
        tuSilk.removeAllViews();
        notaTexto.setText(nota == null ? "" : nota);

        String aviso = null;
        // No mall object yet means the tab list has not arrived, so only a loading notice is
        // shown.
        if (mall == null) {
            aviso = IdiomaJuego.tr("Loading…", "Cargando…");
        } else {
            pintaSilk(mall);

            JSONArray pestanas = mall.optJSONArray("pestanas");
            if (pestanas == null || pestanas.length() == 0) {
                aviso = IdiomaJuego.tr("Nothing for sale right now.",
                        "Ahora mismo no hay nada a la venta.");
            } else {
                // A tab index that is unset or beyond the current list is reset to the first tab
                // and that tab is requested, e.g. after the list shrinks.
                if (pestana < 0 || pestana >= pestanas.length()) {
                    pestana = 0;
                    datos.pideAlServidor("mallTab", 0);
                }
                pintaCategorias(pestanas);

                /*
                 * Solo las tarjetas de la pestaña elegida: si aún no han
                 * llegado, avisa en vez de enseñar las de otra pestaña y
                 * que el clic compre sobre otro objeto.
                 */
                JSONObject detalle = est.optJSONObject("mallPestana");
                // The detail must carry the same index as pestana; the early return skips the
                // loading notice at the end.
                if (detalle != null && detalle.optInt("pestana", -1) == pestana) {
                    pintaTarjetas(detalle.optJSONArray("bienes"), mall.optLong("silk"));
                    // The box is redrawn after the cards so its price and silk follow the same
                    // state.
                    if (enCaja >= 0) pintaCaja();
                    return;
                }
                aviso = IdiomaJuego.tr("Loading…", "Cargando…");
            }
        }
        aviso(aviso);
    }

    /*
     * La caja de comprar de la tarjeta tocada. Si la tarjeta o el mall no
     * están, se cierra.
     */
    private void pintaCaja() {
        JSONObject est = datos.estado();
        JSONObject mall = est == null ? null : est.optJSONObject("mall");
        // The box reads the card again from the current state by index, so a tab refresh that
        // removes the card closes the box.
        JSONObject det = est == null ? null : est.optJSONObject("mallPestana");
        JSONArray bienes = det == null ? null : det.optJSONArray("bienes");
        JSONObject tarjeta = bienes == null ? null : bienes.optJSONObject(enCaja);
        if (mall == null || tarjeta == null) {
            cierraCaja();
            return;
        }

        caja.removeAllViews();
        caja.setVisibility(View.VISIBLE);
        // Raised above the panel on every draw, since the box was added once in the constructor.
        caja.bringToFront();

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(EstiloVentana.panel(dpUnit));
        panel.setClickable(true);
        int m = medidas.dp(14);
        panel.setPadding(m, medidas.dp(10), m, m);
        // Box width is 380 dp at most and never above 80% of the screen width; its height wraps
        // its contents.
        int ancho = Math.min(medidas.dp(380), Math.round(medidas.ancho * 0.80f));
        caja.addView(panel, new FrameLayout.LayoutParams(ancho,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        panel.addView(texto(IdiomaJuego.tr("Buy this item?", "¿Comprar este objeto?"),
                16, 0xFFF0C870, Marca.titulos(activity)));

        LinearLayout cabecera = fila();
        cabecera.setPadding(0, medidas.dp(8), 0, medidas.dp(8));
        LinearLayout.LayoutParams pIcono = new LinearLayout.LayoutParams(
                medidas.dp(52), medidas.dp(52));
        pIcono.rightMargin = medidas.dp(10);
        cabecera.addView(marcoIcono(tarjeta, 52), pIcono);
        TextView nombre = texto(nombreDe(tarjeta), 15, 0xFFF6EFE0,
                Marca.texto(activity));
        nombre.setSingleLine(false);
        nombre.setMaxLines(2);
        cabecera.addView(nombre, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(cabecera);

        /*
         * La cantidad, con sus pasos.
         */
        ViewGroup paso = fila();
        paso.addView(texto(IdiomaJuego.tr("Quantity", "Cantidad"), 14,
                        0xFFD8CDB6, Marca.etiquetas(activity)),
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Minus steps go left of the count and plus steps right, giving -10, -1, count, +1, +10.
        for (long d : new long[]{-10, -1}) paso.addView(botonPaso(d));
        TextView cifra = texto(String.valueOf(unidades), 16,
                0xFFF6EFE0, Marca.titulos(activity));
        cifra.setGravity(Gravity.CENTER);
        arte(cifra, "mall_box_02");
        paso.addView(cifra, new LinearLayout.LayoutParams(
                medidas.dp(56), medidas.dp(32)));
        for (long d : new long[]{1, 10}) paso.addView(botonPaso(d));
        panel.addView(paso);

        // Total is unit price times quantity, compared only with the silk field, not gift silk:
        // 1,200 times 3 is 3,600, which exceeds 3,000 silk and shows in red.
        long total = tarjeta.optLong("precio") * unidades;
        boolean alcanza = total <= mall.optLong("silk");
        LinearLayout pie = fila();
        pie.setPadding(0, medidas.dp(8), 0, medidas.dp(8));
        pie.addView(texto(IdiomaJuego.tr("Total", "Total"), 14,
                        0xFFD8CDB6, Marca.etiquetas(activity)),
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        pie.addView(precio(total, 16,
                alcanza ? 0xFFF0C870 : 0xFFE0645A));
        panel.addView(pie);

        // The note is also shown inside the box, since the box covers the right column where it
        // normally appears.
        if (nota != null) {
            TextView aviso = texto(nota, 13, 0xFFF6EFE0,
                    Marca.texto(activity));
            aviso.setSingleLine(false);
            panel.addView(aviso);
        }

        LinearLayout botones = fila();
        botones.setPadding(0, medidas.dp(6), 0, 0);
        botones.addView(botonArte(IdiomaJuego.tr("Cancel", "Cancelar"),
                "mall_coice_button", () -> {
            // Cancel clears the note as well as closing, so an old result does not stay under the
            // grid.
            nota = null;
            cierraCaja();
            pinta();
        }), new LinearLayout.LayoutParams(0, medidas.dp(44), 1));
        botones.addView(new View(activity), new LinearLayout.LayoutParams(
                medidas.dp(10), 1));
        // The card index and the affordability are taken from this draw; pestana and unidades are
        // read when the button is tapped.
        int tarjetaCompra = enCaja;
        boolean alcanzaCompra = alcanza;
        View botonComprar = botonArte(IdiomaJuego.tr("Buy", "Comprar"),
                "mall_coice_button", () -> {
                    // When the total exceeds silk, nothing is sent and only a note is shown.
                    if (!alcanzaCompra) {
                        nota = IdiomaJuego.tr("Not enough silk", "No tienes silk suficiente");
                    } else {
                        // Packs tab, card and quantity into one long: tab 2, card 5 and 3 units
                        // give (2<<16)|(5<<8)|3 = 132355. Quantity is at most 99, so it fits the
                        // low byte.
                        datos.pideAlServidor("mallBuy",
                                (((long) pestana) << 16) | (((long) tarjetaCompra) << 8) | unidades);
                        // This pending note is what lets atiendeResultado show the next result
                        // even when it is the first one seen.
                        nota = IdiomaJuego.tr("Buying…", "Comprando…");
                    }
                    pinta();
                });
        botones.addView(botonComprar, new LinearLayout.LayoutParams(
                0, medidas.dp(44), 1));
        panel.addView(botones);
    }

    /*
     * Las dos listas de categoría: los grupos en cabecera y las pestañas
     * del grupo abierto indentadas debajo.
     */
    private void pintaCategorias(JSONArray pestanas) {
        List<String> grupos = new ArrayList<>();
        // The current group comes from the chosen tab, which pinta has already forced inside the
        // array's range.
        String actual = grupo(pestanas.optJSONObject(pestana));
        for (int i = 0; i < pestanas.length(); i++) {
            JSONObject pes = pestanas.optJSONObject(i);
            String g = grupo(pes);
            // Groups appear once, in the order of their first tab; a later tab of a group already
            // listed adds no entry.
            if (grupos.contains(g)) continue;
            grupos.add(g);
            // A group entry selects the first tab of that group: with tabs AVATAR_HAT,
            // AVATAR_DRESS and PET_C_VEHICLE, AVATAR opens index 0 and PET opens index 2.
            final int qGrupo = i;
            categorias.addView(botonCategoria(g, g.equals(actual),
                    () -> elige(qGrupo)));
            if (!g.equals(actual)) continue;
            // Only the open group lists its tabs, starting at its first tab, so that first tab
            // appears both as the group entry and as a sub entry.
            for (int j = i; j < pestanas.length(); j++) {
                JSONObject hija = pestanas.optJSONObject(j);
                if (hija == null || !g.equals(grupo(hija))) continue;
                final int qSub = j;
                categorias.addView(botonSub(rotuloPestana(hija.optString("codigo")),
                        j == pestana, () -> elige(qSub)));
            }
        }
    }

    /*
     * Tu silk y el silk de regalo.
     */
    private void pintaSilk(JSONObject mall) {
        // Both rows only show amounts; card affordability and the box total use silk alone.
        tuSilk.addView(filaSilk(IdiomaJuego.tr("Your silk", "Tu silk"),
                mall.optLong("silk"), 0xFFF0C870));
        tuSilk.addView(filaSilk(IdiomaJuego.tr("Gift silk", "Silk de regalo"),
                mall.optLong("regalo"), 0xFFF6EFE0));
    }

    /*
     * Las tarjetas, en dos columnas.
     */
    private void pintaTarjetas(JSONArray bienes, long tuSilk) {
        // A missing or empty bienes array shows a notice instead of rows.
        int n = bienes == null ? 0 : bienes.length();
        if (n == 0) {
            aviso(IdiomaJuego.tr("Nothing in this tab.", "Nada en esta pestaña."));
            return;
        }
        LinearLayout fila = null;
        for (int i = 0; i < n; i++) {
            // Each even index starts a new 76 dp row, so five cards make three rows.
            if (i % 2 == 0) {
                fila = fila();
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, medidas.dp(76));
                p.bottomMargin = medidas.dp(5);
                rejilla.addView(fila, p);
            }
            JSONObject t = bienes.optJSONObject(i);
            // A null card still uses its slot, so its row is created but stays short of one cell.
            if (t == null) continue;
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            // Only the left card of a row gets the 5 dp gap between the two cells.
            if (i % 2 == 0) p.rightMargin = medidas.dp(5);
            fila.addView(tarjeta(t, i, tuSilk), p);
        }
        // An odd count adds an empty weighted cell so the last card keeps half the width instead
        // of stretching across the row.
        if (n % 2 != 0 && fila != null) {
            fila.addView(new View(activity), new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    /*
     * Un monto de silk con su icono.
     */
    private View precio(long silk, float sp, int color) {
        ViewGroup fila = fila();
        ImageView icono = new ImageView(activity);
        icono.setScaleType(ImageView.ScaleType.FIT_CENTER);
        IconosGaldeNo.pide(dirCliente,
                "interface\\mall\\mall_silk_icon.ddj", icono::setImageBitmap);
        LinearLayout.LayoutParams pIcono = new LinearLayout.LayoutParams(
                medidas.dp(14), medidas.dp(14));
        pIcono.rightMargin = medidas.dp(5);
        fila.addView(icono, pIcono);
        // Amounts are grouped with commas under Locale.US: 1234567 shows as 1,234,567 whatever the
        // device locale.
        fila.addView(texto(String.format(Locale.US, "%,d", silk), sp, color,
                Marca.titulos(activity)));
        return fila;
    }

    private View.OnClickListener pulsa(Runnable accion) {
        // Every button built here plays the key haptic before running its action.
        return v -> { v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); accion.run(); };
    }

    /*
     * Nombre visible del grupo de categorías.
     */
    private static String rotuloGrupo(String grupo) {
        switch (grupo) {
            case "CONSUME":
                return IdiomaJuego.tr("Consumables", "Consumibles");
            case "AVATAR":
                return IdiomaJuego.tr("Avatar", "Avatar");
            case "PET":
                return IdiomaJuego.tr("Pets", "Mascotas");
            case "PACKAGE":
                return IdiomaJuego.tr("Bundles", "Lotes");
            case "PREMIUM":
                return IdiomaJuego.tr("Premium", "Premium");
            case "ARCHEMY":
                return IdiomaJuego.tr("Alchemy", "Alquimia");
            default:
                // Unknown groups fall back to the code turned into words, e.g. SPECIAL_OFFER gives
                // "Special Offer".
                return legible(grupo);
        }
    }
    /*
     * Nombre visible de la pestaña.
     */
    private static String rotuloPestana(String codigo) {
        switch (codigo) {
            case "MALL_AVATAR_HAT":
                return IdiomaJuego.tr("Hats", "Sombreros");
            case "MALL_AVATAR_DRESS":
                return IdiomaJuego.tr("Outfits", "Trajes");
            case "MALL_AVATAR_ATTACH":
                return IdiomaJuego.tr("Accessories", "Accesorios");
            case "MALL_AVATAR_FIREWORK":
                return IdiomaJuego.tr("Fireworks", "Fuegos artificiales");
            case "MALL_AVATAR_BALLOON":
                return IdiomaJuego.tr("Balloons", "Globos");
            case "MALL_PET_C_VEHICLE":
                return IdiomaJuego.tr("Mounts", "Monturas");
            case "MALL_CONSUME_POTION":
                return IdiomaJuego.tr("Potions", "Pociones");
            case "MALL_CONSUME_SCROLL":
                return IdiomaJuego.tr("Scrolls", "Pergaminos");
            case "MALL_CONSUME_COMMUNITY":
                return IdiomaJuego.tr("Community", "Comunidad");
            case "MALL_CONSUME_SPECIAL":
                return IdiomaJuego.tr("Special", "Especiales");
            case "MALL_CONSUME_ETC":
                return IdiomaJuego.tr("Misc", "Varios");
            case "MALL_PREMIUM_PREMIUM":
                return IdiomaJuego.tr("Premium", "Premium");
            case "MALL_ARCHEMY_ETC":
                return IdiomaJuego.tr("Alchemy", "Alquimia");
            default:
                // Unknown tabs drop the MALL_ prefix and become words, e.g. MALL_PET_C_ATTACK
                // gives "Pet C Attack".
                return legible(codigo.startsWith("MALL_")
                        ? codigo.substring(5) : codigo);
        }
    }
    /*
     * La tarjeta de la tienda: icono, nombre y precio. Lo que no alcanza
     * con tu silk se pinta apagado.
     */
    private View tarjeta(JSONObject tarjeta, int quien, long tuSilk) {
        LinearLayout obj = fila();
        obj.setPadding(medidas.dp(7), medidas.dp(4), medidas.dp(7), medidas.dp(4));

        obj.setBackground(EstiloVentana.franja(dpUnit));
        // The franja set above shows until the mall_item_wnd art arrives, which then adds the
        // pressed state.
        estados(obj, "mall_item_wnd");

        LinearLayout.LayoutParams pIcono = new LinearLayout.LayoutParams(
                medidas.dp(52), medidas.dp(52));
        pIcono.rightMargin = medidas.dp(8);
        obj.addView(marcoIcono(tarjeta, 52), pIcono);

        LinearLayout datos = new LinearLayout(activity);
        datos.setOrientation(LinearLayout.VERTICAL);
        datos.setGravity(Gravity.CENTER_VERTICAL);

        long precio = tarjeta.optLong("precio");
        // Cards compare a single unit's price with silk; the box rechecks the total once a
        // quantity is chosen.
        boolean cabe = precio <= tuSilk;
        TextView nombre = texto(nombreDe(tarjeta), 13,
                cabe ? 0xFFF6EFE0 : 0xFFC9C0AE,
                Marca.texto(activity));
        nombre.setSingleLine(false);
        nombre.setMaxLines(2);
        nombre.setEllipsize(TextUtils.TruncateAt.END);
        datos.addView(nombre);

        datos.addView(precio(precio, 14,
                cabe ? 0xFFF0C870 : 0xFFC9C0AE));
        obj.addView(datos, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Opening a card always starts at one unit with no note; pinta then draws the box because
        // enCaja is set.
        obj.setOnClickListener(pulsa(() -> {
            enCaja = quien;
            unidades = 1;
            nota = null;
            pinta();
        }));
        return obj;
    }

    /*
     * WIDGETS
     */

    private TextView texto(String texto, float sp, int color, Typeface familia) {
        // Text size is passed through medidas.dp, so the sp argument is used as a dp count.
        TextView v = EstiloVentana.texto(activity, 1, texto,
                medidas.dp(sp), color, familia);
        v.setGravity(Gravity.CENTER_VERTICAL);
        return v;
    }

    /*
     * El texto para el código del resultado de la tienda; null si el código
     * no se conoce.
     */
    private String textoResultado(JSONObject res) {
        switch (res.optInt("codigo", -1)) {
            case 0:
                // A purchase result names the item from its ref as nombreDe does, without the pack
                // suffix, and adds the units bought.
                JSONObject b = datos.objeto(res.optLong("ref"));
                String n = b == null || b.optString("nombre").isEmpty()
                        ? "#" + res.optLong("ref") : b.optString("nombre");
                return IdiomaJuego.tr("Bought: ", "Comprado: ") + n
                        + "  x" + res.optInt("unidades");
            case 1:
                return IdiomaJuego.tr("Not enough silk", "No tienes silk suficiente");
            case 2:
                return IdiomaJuego.tr("No free bag slot", "No te queda hueco en la bolsa");
            case 3:
                return IdiomaJuego.tr("That item changed. The tab has been refreshed, check it again.",
                        "Ese objeto cambió. La pestaña se ha actualizado, revísala.");
            case 4:
                return IdiomaJuego.tr("The server could not reach its database",
                        "El servidor no pudo llegar a su base de datos");
            case 5:
                return IdiomaJuego.tr("That item is not for sale", "Ese objeto no está a la venta");
            default:
                return null;
        }
    }

    /*
     * Abre la tienda si el panel lo permite.
     */
    boolean abreSiPuede() {
        // When the panel refuses, nothing changes and the caller gets false.
        if (!datos.puedeAbrirse()) return false;
        abierta = true;
        nota = null;
        // Any box left from a previous session is dropped before the first paint.
        cierraCaja();

        // The tab list is always asked for again; the last chosen tab, kept across closes, is
        // asked for too so its cards can show without a tap.
        datos.pideAlServidor("mallTabs", 0);
        if (pestana >= 0) datos.pideAlServidor("mallTab", pestana);
        datos.mira(true);

        raiz.setVisibility(View.VISIBLE);
        raiz.bringToFront();
        raiz.setAlpha(0f);
        // Cancelling first stops a fade still running from an earlier open before starting a new
        // 120 ms fade from transparent.
        raiz.animate().cancel();
        raiz.animate().alpha(1f).setDuration(120);
        pinta();
        return true;
    }

    void cierra() {
        if (!abierta) return;
        // Clearing abierta first makes later alCambiar calls ignore changes; mira(false) undoes
        // the mira(true) from abreSiPuede.
        abierta = false;
        datos.mira(false);
        cierraCaja();
        // pestana and resultadoVisto are kept, so reopening shows the same tab and does not repeat
        // an already handled result.
        raiz.setVisibility(View.GONE);
    }
}
