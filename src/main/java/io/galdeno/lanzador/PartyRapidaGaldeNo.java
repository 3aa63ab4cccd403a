/*
 * Draws a party panel with one slot showing an ally and a handle that opens a grid of all allies,
 * and sends selection orders to Nucleo. instala creates the view, sets its slot, body and handle
 * rectangles relative to the panel, then calls arranca. arranca starts a main-thread loop that
 * calls Nucleo.party with the last version, parses the JSON into aliados and idSlot, and refreshes
 * the view. Connection events from CanalMando set enMundo. The view is visible only when it is in
 * the world, not covered, and has at least one ally. para stops the loop and runs on detach.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// El panel de party: un slot con el aliado elegido y un tirador a la derecha que abre una lista con
// todos los aliados. Pulsar un aliado manda la orden de elegirlo; la lista se pliega sola al cabo de
// un rato si no se toca.
final class PartyRapidaGaldeNo extends View {
  /**
   * Every order starts with CONTROL_PARTY. Type CONTROL_SLOT selects an ally, and type 1 is the
   * request sent on connecting.
   */
  private static final byte CONTROL_PARTY = 31, CONTROL_SLOT = 2;
  private static final int ESPERA = 6000; // la lista se pliega sola al cabo de este tiempo
  /**
   * Marks that no slot is chosen; delSlot then falls back to the first ally.
   */
  private static final long SLOT_LIBRE = -1;

  private static final int TEXTO_NOMBRE = 0xFFF6EFE0;
  private static final int TEXTO_NIVEL = 0xFFF0C870;
  private static final int BARRA_FONDO = 0x66000000;
  private static final int BORDE = 0x59D9A441;
  private static final int SOMBRA = 0xCC000000;
  private static final int RELLENO = 0x33D9A441;
  private static final int ACENTO = 0xFFD9A441;
  private static final int VIDA = 0xFFB8331F;
  private static final int MANA = 0xFF2F5E9E;

  private final float scale;
  /**
   * toque is the minimum handle width of 48 dp. hueco is the gap between cells, at least 3 dp or 2
   * times scale.
   */
  private final int toque, hueco;
  private final boolean spanish;
  /**
   * Single Runnable instances, so removeCallbacks can find and cancel exactly what was posted.
   */
  private final Runnable lee = this::readParty, pliega = this::pliega;

  /**
   * slot is the whole area, cuerpo its left part showing the ally, and tirador the right part. All
   * are relative to this view.
   */
  private final RectF slot = new RectF(), cuerpo = new RectF(), tirador = new RectF();
  /**
   * Scratch rectangle shared by barra, dibujaOnda and dibujaLista.
   */
  private final RectF rect = new RectF();

  private final TextPaint nombre = new TextPaint(Paint.ANTI_ALIAS_FLAG), nivel = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  private final Paint relleno = new Paint(Paint.ANTI_ALIAS_FLAG), filete = new Paint(Paint.ANTI_ALIAS_FLAG),
      sombra = new Paint(), onda = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Handler hilo = new Handler(Looper.getMainLooper());

  private final List<Aliado> aliados = new ArrayList<>();
  /**
   * Rebuilt on each draw of the open list; touch hit-testing uses the cells from the last draw.
   */
  private final List<Casilla> casillas = new ArrayList<>();
  /**
   * Sent to Nucleo.party on each poll, starting at -1.
   */
  private long version = -1;
  private long idSlot = SLOT_LIBRE;
  private boolean abierta, enMundo, tapada, vivo, conectadoAntes;
  /**
   * Holds whatever is pressed: the tirador rect, the cuerpo rect or an Aliado. It is compared by
   * reference to decide what gets highlighted.
   */
  private Object apretado;

  private PartyRapidaGaldeNo(Activity actividad, MedidasGaldeNo medidas, CanalMando canal) {
    super(actividad);

    scale = medidas.escalaJuego;
    spanish = IdiomaJuego.es(actividad);
    toque = medidas.dp(48);
    hueco = Math.max(medidas.dp(3), Math.round(scale * 2f));

    nombre.setTypeface(Marca.texto(actividad));
    nombre.setColor(TEXTO_NOMBRE);
    nombre.setTextSize(Math.max(12.5f * scale, medidas.dp(12)));
    nombre.setShadowLayer(2f * scale, 0, scale, SOMBRA);

    nivel.setTypeface(Marca.titulos(actividad));
    nivel.setColor(TEXTO_NIVEL);
    nivel.setTextSize(Math.max(9.5f * scale, medidas.dp(9)));
    nivel.setShadowLayer(2f * scale, 0, scale, SOMBRA);

    filete.setStyle(Paint.Style.STROKE);
    filete.setColor(BORDE);
    filete.setStrokeWidth(Math.max(1f, 0.75f * scale));

    onda.setStyle(Paint.Style.STROKE);
    onda.setColor(TEXTO_NIVEL);
    onda.setStrokeCap(Paint.Cap.ROUND);
    onda.setStrokeWidth(Math.max(1.5f, scale * 1.1f));

    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    // Hidden until actualiza finds the view in the world with allies.
    setVisibility(View.GONE);
    setContentDescription("Party");

    // Probed once, before listening for state. The field is final and declared further down, so
    // this result holds for the view's whole life.
    soportado = nucleoTieneParty();
    canal.escucha(this::alEstado);
  }

  private static byte[] buildOrder(byte tipo, long id) {
    // Six bytes: control, type, then the low 32 bits of the id, low byte first. Id 0x0102 gives
    // {31, 2, 0x02, 0x01, 0, 0}, and bits above 32 are dropped.
    return new byte[]{CONTROL_PARTY, tipo, (byte) id, (byte) (id >> 8), (byte) (id >> 16), (byte) (id >> 24)};
  }

  // El aliado del slot; si no esta en la lista, el primero.
  private Aliado delSlot() {
    // Returns null only when the list is empty.
    for (Aliado a : aliados) if (a.id == idSlot) return a;
    return aliados.isEmpty() ? null : aliados.get(0);
  }

  // Una casilla: nivel, nombre y barras de vida y mana.
  private void dibujaAliado(Canvas canvas, RectF caja, Aliado a, boolean apretado, boolean slot) {
    fondo(canvas, caja, apretado, slot);

    float pad = 5f * scale, izda = caja.left + pad, dcha = caja.right - pad;
    // This local hueco hides the field of the same name. The layout builds upward from the bottom:
    // mana bar, gap, life bar, two gaps, then the text baseline raised by the descent. At scale 1
    // with bottom 40, yMana is 31.8, yVida is 26.6, and the baseline is 22.6 minus the descent.
    float bar = Math.max(3.2f * scale, 3f), hueco = Math.max(1.5f * scale, 2f);
    float abajo = caja.bottom - pad;
    float yMana = abajo - bar;
    float yVida = yMana - hueco - bar;
    float yLinea = yVida - 2 * hueco - nombre.descent();

    String nv = String.valueOf(a.nivel);
    // The level is right-aligned against the right padding.
    float xNv = dcha - nivel.measureText(nv);
    canvas.drawText(nv, xNv, yLinea, nivel);

    float xNom = izda;
    if (a.lider) { // rombo del lider
      float t = nombre.getTextSize(), h = t * 0.2f, hy = yLinea - t * 0.32f;
      relleno.setColor(ACENTO);
      this.flecha.reset(); this.flecha.moveTo(izda + h, hy - h); this.flecha.lineTo(izda + 2 * h, hy); this.flecha.lineTo(izda + h, hy + h); this.flecha.lineTo(izda, hy); this.flecha.close();
      canvas.drawPath(this.flecha, relleno);
      // Shifts the name past the diamond, which is 2h wide, plus a 3-scale gap.
      xNom = 2 * h + 3f * scale + izda;
    }
    // Right edge for the name: 4 scale before the level, moved left again by the width of the
    // speech waves when the ally is talking.
    float xFin = xNv - 4f * scale;
    if (a.habla) {
      float r = nombre.getTextSize() * 0.45f;
      xFin -= dibujaOnda(canvas, xFin, yLinea - nombre.getTextSize() * 0.32f, r) + 3f * scale;
    }
    String texto = a.nombre.isEmpty() ? IdiomaJuego.tr("Ally", "Aliado") : a.nombre;
    // The width is clamped at 0 so the call never gets a negative width when space runs out.
    CharSequence nom = TextUtils.ellipsize(texto, nombre, Math.max(0, xFin - xNom), TextUtils.TruncateAt.END);
    canvas.drawText(nom, 0, nom.length(), xNom, yLinea, nombre);

    barra(canvas, izda, yVida, dcha, bar, a.vida, VIDA);
    barra(canvas, izda, yMana, dcha, bar, a.mana, MANA);
  }

  private void dibujaLista(Canvas canvas) {
    float an = cuerpo.width(), al = slot.height();
    float desde = slot.bottom + hueco, libre = getHeight() - desde;
    // Counts how many cells fit in one column. With libre 200, al 40 and hueco 4, that gives 204 /
    // 44 = 4. Six allies then need 2 columns of 3 rows, within what the width allows. Allies
    // beyond cols times filas are not drawn.
    int porCol = Math.max(1, (int) ((libre + hueco) / (al + hueco)));
    int cols = Math.max(1, (aliados.size() + porCol - 1) / porCol);
    int anDisp = Math.max(1, (int) ((getWidth() - slot.left + hueco) / (an + hueco)));
    cols = Math.min(cols, anDisp);
    int filas = Math.max(1, Math.min(porCol, (aliados.size() + cols - 1) / cols));
    float anchoLista = cols * (an + hueco) - hueco;

    sombra.setShader(new LinearGradient(slot.left, 0, slot.left + anchoLista, 0, new int[]{0xD90D0F1A, 0x990D0F1A}, null, Shader.TileMode.CLAMP));
    // The backdrop extends by hueco on every side. The "- hueco + hueco" cancels out, so the
    // bottom is desde + filas * (al + hueco).
    rect.set(slot.left - hueco, desde - hueco, slot.left + anchoLista + hueco, desde + filas * (al + hueco) - hueco + hueco);
    canvas.drawRoundRect(rect, 4f * scale, 4f * scale, sombra);

    for (int i = 0; i < aliados.size() && i < cols * filas; i++) {
      // Cells fill column by column: i / filas is the column and i % filas the row.
      int col = i / filas, fila = i % filas;
      float x = slot.left + col * (an + hueco), y = desde + fila * (al + hueco);
      // Each cell gets a new rectangle because its Casilla keeps it for hit tests.
      RectF caja = new RectF(x, y, x + an, y + al);
      Aliado a = aliados.get(i);
      casillas.add(new Casilla(caja, a));
      dibujaAliado(canvas, caja, a, apretado == a, a.id == idSlot);
    }
  }

  // Onditas del habla
  private float dibujaOnda(Canvas canvas, float x, float y, float r) {
    float sep = 0.55f * r;
    for (int i = 0; i < 3; i++) {
      float ar = 0.45f * r + i * sep;
      rect.set(x - 2.0f * r - ar, y - ar, x - 2.0f * r + ar, y + ar);
      canvas.drawArc(rect, -40f, 80f, false, onda);
    }
    // For r = 10 this is 20 + 4.5 + 11 = 35.5.
    return 2.0f * r + 0.45f * r + 2 * sep;
  }

  private void dibujaTirador(Canvas canvas) {
    // The handle is highlighted while pressed and while the list is open.
    fondo(canvas, tirador, apretado == tirador, abierta);

    float xc = tirador.centerX(), yc = tirador.centerY();
    float t = Math.min(tirador.width(), tirador.height()) * 0.18f;
    this.flecha.reset();
    // The chevron points up when the list is open and down when it is closed.
    if (abierta) { this.flecha.moveTo(xc - t, yc + t * 0.5f); this.flecha.lineTo(xc, yc - t * 0.5f); this.flecha.lineTo(xc + t, yc + t * 0.5f); }
    else { this.flecha.moveTo(xc - t, yc - t * 0.5f); this.flecha.lineTo(xc, yc + t * 0.5f); this.flecha.lineTo(xc + t, yc - t * 0.5f); }
    onda.setColor(ACENTO);
    canvas.drawPath(this.flecha, onda);
    // Restores the colour that dibujaOnda expects from the shared onda paint.
    onda.setColor(TEXTO_NIVEL);

    int n = aliados.size();
    // The count is drawn only when there are two or more allies.
    if (n > 1) { // cuantos aliados hay
      String q = String.valueOf(n);
      canvas.drawText(q, xc - nivel.measureText(q) / 2f, tirador.bottom - scale * 5f * 0.6f, nivel);
    }
  }

  // Fondo de casilla: degradado, relleno al apretarla y filete resaltado si esta apretada o marcada.
  private void fondo(Canvas canvas, RectF caja, boolean pulsado, boolean marcado) {
    // sombra is shared with dibujaLista, so a new gradient is set on each call.
    sombra.setShader(new LinearGradient(caja.left, 0, caja.right, 0, new int[]{0x8C080A16, 0x33080A16}, null, Shader.TileMode.CLAMP));
    canvas.drawRoundRect(caja, 3f * scale, 3f * scale, sombra);
    if (pulsado) { relleno.setColor(RELLENO); canvas.drawRoundRect(caja, 3f * scale, 3f * scale, relleno); }
    filete.setColor(marcado || pulsado ? ACENTO : BORDE);
    canvas.drawRoundRect(caja, 3f * scale, 3f * scale, filete);
  }

  // Crea el panel y lo coloca en el marco segun la distribucion del mando.
  static PartyRapidaGaldeNo instala(Activity actividad, FrameLayout marco, MedidasGaldeNo medidas, CanalMando canal, DistribucionMando dist) {
    PartyRapidaGaldeNo v = new PartyRapidaGaldeNo(actividad, medidas, canal);
    DistribucionMando.Caja caja = dist.panelParty;
    FrameLayout.LayoutParams ps = new FrameLayout.LayoutParams(Math.max(1, caja.w), Math.max(1, caja.h), Gravity.TOP | Gravity.START);
    ps.leftMargin = caja.x; ps.topMargin = caja.y;
    marco.addView(v, ps);
    // Zonas relativas al panel
    DistribucionMando.Caja s = dist.party;
    v.slot.set(s.x - caja.x, s.y - caja.y, s.x - caja.x + s.w, s.y - caja.y + s.h);
    float tir = Math.max(v.toque, s.h); // manejable con el pulgar
    v.cuerpo.set(v.slot.left, v.slot.top, v.slot.right - tir, v.slot.bottom);
    v.tirador.set(v.cuerpo.right, v.slot.top, v.slot.right, v.slot.bottom);
    v.arranca();
    return v;
  }

  private void interpreta(JSONObject json) {
    // Keeps the previous version when the key is missing.
    version = json.optLong("version", version);
    aliados.clear();
    JSONArray lista = json.optJSONArray("aliados");
    for (int i = 0; lista != null && i < lista.length(); i++) {
      JSONObject a = lista.optJSONObject(i);
      if (a == null) continue;
      Aliado al = new Aliado();
      al.id = a.optLong("id"); al.nivel = a.optInt("nivel"); al.vida = a.optInt("vida"); al.mana = a.optInt("mana");
      al.lider = a.optBoolean("lider"); al.habla = a.optBoolean("habla"); al.nombre = a.optString("nombre");
      aliados.add(al);
    }
    // org.json isNull is true for a missing key as well as a null one, and both leave the slot
    // free.
    idSlot = json.isNull("slot") ? SLOT_LIBRE : json.optLong("slot", SLOT_LIBRE);
  }

  // Sondea la party en el nucleo y se vuelve a programar mientras siga vivo.
  private void readParty() {
    if (!vivo) return; // parado
    String s = null;
    try { s = Nucleo.party(version); } catch (Throwable t) { } // un fallo solo salta esta vuelta
    if (s != null && !s.isEmpty()) {
      try { interpreta(new JSONObject(s)); actualiza(); } catch (Exception ex) { }
    }
    hilo.postDelayed(lee, RitmoSesion.sondeo(100));
  }

  private static boolean orden(byte[] mensaje) {
    // Throwable is caught rather than Exception, so errors from the call also give false.
    try { return new JSONObject(Nucleo.orden(mensaje)).optBoolean("ok", false); }
    catch (Throwable t) { return false; } // un fallo no derriba la app
  }

  /**
   * The timer is cancelled first, so a pending auto-close is cleared even when the list is already
   * closed.
   */
  private void pliega() { hilo.removeCallbacks(pliega); if (!abierta) return; abierta = false; invalidate(); }

  private final boolean soportado; // el nucleo responde a la consulta de party
  // Prueba la llamada nativa: si falla, no hay party.
  private final boolean nucleoTieneParty() {
    // Only whether the call throws matters here. Throwable also covers errors such as a missing
    // native method.
    try { Nucleo.party(Long.MAX_VALUE); return true; }
    catch (Throwable t) { return false; }
  }
  /**
   * Each opening restarts the 6-second auto-close.
   */
  private void abre() { abierta = true; hilo.removeCallbacks(pliega); hilo.postDelayed(pliega, ESPERA); invalidate(); }

  private void actualiza() {
    boolean on = enMundo && !tapada && !aliados.isEmpty(); // en la pantalla del juego y con aliados
    // Hiding also closes the list, so it comes back closed.
    if (!on) abierta = false;
    int que = on ? View.VISIBLE : View.GONE;
    if (getVisibility() != que) setVisibility(que);
    if (on) invalidate();
  }

  // Al conectar pide la party al nucleo; solo se muestra conectado y listo.
  private void alEstado(CanalMando.Estado estado) {
    // Sends {31, 1} once, when connected goes from false to true.
    if (soportado && estado.conectado && !conectadoAntes) orden(new byte[]{CONTROL_PARTY, 1});
    conectadoAntes = estado.conectado;
    boolean dentro = estado.conectado && estado.listo;
    // Acts only when the in-world state changes.
    if (dentro != enMundo) {
      enMundo = dentro;
      if (!dentro) pliega();
      actualiza();
    }
  }

  private void barra(Canvas canvas, float x1, float y, float x2, float h, int milesimas, int color) {
    relleno.setColor(BARRA_FONDO);
    rect.set(x1, y, x2, y + h);
    canvas.drawRect(rect, relleno);
    // milesimas runs from 0 to 1000: 250 fills a quarter, a negative value fills nothing and
    // anything above 1000 fills the whole bar.
    float frac = Math.max(0f, Math.min(1f, milesimas / 1000f));
    relleno.setColor(color);
    rect.set(x1, y, x1 + (x2 - x1) * frac, y + h);
    canvas.drawRect(rect, relleno);
  }

  // No arranca dos veces ni si el nucleo no tiene party.
  void arranca() { if (vivo || !soportado) return; vivo = true; hilo.post(lee); }
  /**
   * Setting vivo to false also stops a read that was already posted, since readParty checks it
   * first.
   */
  void para() { vivo = false; hilo.removeCallbacks(lee); hilo.removeCallbacks(pliega); }

  @Override protected void onDraw(Canvas canvas) {
    // Cleared on every draw and refilled only while the list is open, so a closed list has no
    // cells to hit.
    casillas.clear();
    Aliado a = delSlot();
    // The slot's own cell is never drawn as marked, only highlighted while pressed.
    if (a != null) dibujaAliado(canvas, cuerpo, a, apretado == cuerpo, false);
    dibujaTirador(canvas);
    if (abierta) dibujaLista(canvas);
  }

  @Override public boolean onTouchEvent(MotionEvent evento) {
    float x = evento.getX(), y = evento.getY();
    switch (evento.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // The handle toggles the list. A press on the body selects the slot ally and closes the
        // list. A press on a list cell selects that ally and closes the list directly. Returning
        // false lets touches outside these areas pass to views below.
        if (tirador.contains(x, y)) { if (abierta) pliega(); else abre(); apretado = tirador; invalidate(); return true; }
        if (cuerpo.contains(x, y)) { Aliado a = delSlot(); if (a != null) selecciona(a); pliega(); apretado = cuerpo; invalidate(); return true; }
        if (abierta) for (Casilla c : casillas) if (c.caja.contains(x, y)) { selecciona(c.que); apretado = c.que; abierta = false; hilo.removeCallbacks(pliega); invalidate(); return true; }
        return false;
      case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
        // Up and cancel clear the highlight and are always consumed.
        if (apretado != null) { apretado = null; invalidate(); }
        return true;
      // Other actions, such as moves, are consumed only while something is pressed.
      default: return apretado != null;
    }
  }

  // Manda al nucleo la orden de seleccion con el id del aliado.
  private void selecciona(Aliado a) { orden(buildOrder(CONTROL_SLOT, a.id)); }

  @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); para(); }

  void tapada(boolean tapped) { if (tapada == tapped) return; tapada = tapped; actualiza(); }

  /**
   * One path shared by the leader diamond and the handle chevron. As an instance initializer it
   * runs before the constructor body, even though it is declared here.
   */
  private final Path flecha = new Path();

  /**
   * vida and mana are in thousandths, which is the range barra expects.
   */
  private static final class Aliado { long id; int nivel; int vida, mana; String nombre; boolean lider, habla; }
  /**
   * Pairs a drawn list rectangle with its ally for hit-testing.
   */
  private static final class Casilla { final RectF caja; final Aliado que; Casilla(RectF c, Aliado a) { caja = c; que = a; } }
}
