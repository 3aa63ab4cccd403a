/*
 * Builds a centred card for a request to join the party and fills it from JSON on each call to
 * actualiza. The constructor lays out the whole view tree once with empty texts: a title, a
 * message, four label and value rows taken from DATOS, a masteries row and two buttons. actualiza
 * then sets every text, passing each JSON label through EstiloVentana.nuestro together with
 * English and Spanish defaults. The buttons call canal.pulsa for window 16, with 0 for Accept and
 * 1 for Refuse.
 */
package io.galdeno.lanzador;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

// Peticion de unirse: alguien pide entrar en tu party. Tarjeta centrada con Aceptar y Rechazar, que
// contestan por el canal de ventanas con la ventana 16 (0 aceptar, 1 rechazar). Clic fuera no contesta:
// hay que decidirse.
final class PartyPeticionGaldeNo extends FrameLayout implements ContenidoVentana {
  // Filas {clave del valor, clave del rotulo, rotulo en ingles, rotulo en espanol}.
  private static final String[][] DATOS = {
    {"nivel", "rNivel", "Level", "Nivel"},
    {"raza", "rRaza", "Race", "Raza"},
    {"lugar", "rLugar", "Location", "Lugar"},
    {"clan", "rClan", "Guild", "Clan"},
  };

  /**
   * Used by px to turn each dp size in the layout into pixels.
   */
  private final float scale;
  private final boolean spanish;

  private final TextView titulo, mensaje;
  /**
   * These arrays run parallel to DATOS, so index i holds the label and the value views for row i.
   */
  private final TextView[] rotulos = new TextView[DATOS.length], valores = new TextView[DATOS.length];
  private final TextView rMaestria, maestrias; // cabecera y lista de maestrias
  private final TextView si, no;

  PartyPeticionGaldeNo(Context context, float scale, boolean spanish, CanalVentanas canal) {
    super(context);
    this.scale = scale;
    this.spanish = spanish;

    setBackground(EstiloVentana.panel(scale));
    setClickable(true); // que el clic fuera no se cuele al monton de abajo
    int p = px(10); setPadding(p, p, p, p);

    LinearLayout col = new LinearLayout(context);
    col.setOrientation(LinearLayout.VERTICAL);
    addView(col, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    titulo = EstiloVentana.titulo(context, scale, "");
    titulo.setGravity(Gravity.CENTER);
    col.addView(titulo, ancho());

    mensaje = EstiloVentana.texto(context, scale, "", 13f, 0xFFF6EFE0, Marca.texto(context));
    mensaje.setSingleLine(false);
    mensaje.setGravity(Gravity.CENTER);
    col.addView(mensaje, conMargen(8));

    LinearLayout sub = new LinearLayout(context);
    sub.setOrientation(LinearLayout.VERTICAL);
    sub.setBackground(EstiloVentana.franja(scale));
    sub.setPadding(px(6), px(4), px(6), px(4));
    // The first row gets no top margin and each later one gets 3 dp, so the four rows get 0, 3, 3
    // and 3.
    for (int i = 0; i < DATOS.length; i++) {
      LinearLayout fila = new LinearLayout(context);
      rotulos[i] = EstiloVentana.rotulo(context, scale, "");
      // The label has a fixed width of 80 dp. The value has zero width and weight 1, so it takes
      // whatever width is left.
      fila.addView(rotulos[i], new LinearLayout.LayoutParams(px(80), LinearLayout.LayoutParams.WRAP_CONTENT));
      valores[i] = EstiloVentana.valor(context, scale, "");
      fila.addView(valores[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
      sub.addView(fila, conMargen(i == 0 ? 0 : 3));
    }
    LinearLayout filaMaestrias = new LinearLayout(context);
    rMaestria = EstiloVentana.rotulo(context, scale, "");
    filaMaestrias.addView(rMaestria, new LinearLayout.LayoutParams(px(80), LinearLayout.LayoutParams.WRAP_CONTENT));
    maestrias = EstiloVentana.valor(context, scale, "");
    filaMaestrias.addView(maestrias, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    sub.addView(filaMaestrias, conMargen(3));
    col.addView(sub, conMargen(8));

    LinearLayout pie = new LinearLayout(context);
    pie.setGravity(Gravity.CENTER);
    si = EstiloVentana.boton(context, scale, "", true, () -> canal.pulsa(16, 0, 0L));
    no = EstiloVentana.boton(context, scale, "", false, () -> canal.pulsa(16, 1, 0L));
    // These params belong only to the Accept button, whose right margin separates the two buttons.
    // Refuse gets its own params with no margin.
    LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(px(90), px(26));
    ps.rightMargin = px(8);
    pie.addView(si, ps);
    pie.addView(no, new LinearLayout.LayoutParams(px(90), px(26)));
    col.addView(pie, conMargen(12));
  }

  /**
   * Returns a new object on each call, because conMargen changes the top margin of the params it
   * gets.
   */
  private static LinearLayout.LayoutParams ancho() { return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); }

  private LinearLayout.LayoutParams conMargen(float m) {
    LinearLayout.LayoutParams ene = ancho();
    ene.topMargin = px(m);
    return ene;
  }

  private int px(float dp) { return EstiloVentana.px(scale, dp); }

  @Override
  public void actualiza(JSONObject json) {
    titulo.setText(EstiloVentana.nuestro(json.optString("titulo"), spanish, "Join request", "Petici\u00f3n para unirse"));

    // Con nombre del peticionario, el texto por defecto lo menciona.
    String texto = EstiloVentana.largo(json, "mensaje");
    String nombre = json.optString("nombre");
    // With no name the message stays as returned by EstiloVentana.largo.
    if (!nombre.isEmpty())
      texto = EstiloVentana.nuestro(texto, spanish, nombre + " wants to join your party", nombre + " quiere unirse a tu party");
    mensaje.setText(texto);

    for (int i = 0; i < DATOS.length; i++) {
      // Row 0, for example, reads the value from "nivel" and the label from "rNivel", with "Level"
      // and "Nivel" as its defaults.
      rotulos[i].setText(EstiloVentana.nuestro(json.optString(DATOS[i][1]), spanish, DATOS[i][2], DATOS[i][3]));
      valores[i].setText(json.optString(DATOS[i][0]));
    }

    rMaestria.setText(EstiloVentana.nuestro(json.optString("rMaestria"), spanish, "Masteries", "Maestr\u00edas"));
    StringBuilder lista = new StringBuilder();
    JSONArray maestriasJson = json.optJSONArray("maestrias");
    // Entries that are not objects are skipped. The separator goes only between names, so the
    // names A and B give "A  ·  B".
    for (int i = 0; maestriasJson != null && i < maestriasJson.length(); i++) {
      JSONObject m = maestriasJson.optJSONObject(i);
      if (m == null) continue;
      if (lista.length() > 0) lista.append("  ·  ");
      lista.append(m.optString("nombre"));
    }
    maestrias.setText(lista.toString());

    si.setText(EstiloVentana.nuestro(json.optString("si"), spanish, "Accept", "Aceptar"));
    // Enabled only when the flag is exactly 1, so a missing key or any other number disables the
    // button.
    si.setEnabled(json.optInt("bSi", 0) == 1);
    no.setText(EstiloVentana.nuestro(json.optString("no"), spanish, "Refuse", "Rechazar"));
    no.setEnabled(json.optInt("bNo", 0) == 1);
  }

  @Override
  public View vista() { return this; }
}
