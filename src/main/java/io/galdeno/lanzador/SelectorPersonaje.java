/*
 * Builds and shows a modal character picker: a title with a rule beneath it, a scrollable list
 * with one tappable row per character, and a fixed action at the bottom for creating or deleting
 * characters. Every tap dismisses the dialog and then hands the result to the Eleccion callback,
 * which receives either the chosen name or null. The row whose name matches the last-used name,
 * ignoring case, is drawn in the accent colour and carries an extra note.
 */
package io.galdeno.lanzador;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** Selector de personaje. */
abstract class SelectorPersonaje {

  interface Eleccion {
    void elige(String nombre); // null = crear o borrar personajes
  }

  /**
   * Empty subclass; the picker creates one to reach PielLanzador's layout helpers such as dp,
   * texto, separador and filete.
   */
  private static final class Piezas extends PielLanzador {
    Piezas(Activity a) {
      super(a);
    }
  }

  static void muestra(
      Activity a, List<Personaje> lista, String ultimo, Eleccion eleccion) {
    Dialog dialog = new Dialog(a);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    PielLanzador piezas = new Piezas(a);

    LinearLayout hoja = new LinearLayout(a);
    hoja.setOrientation(LinearLayout.VERTICAL);
    hoja.setPadding(piezas.dp(24), piezas.dp(20), piezas.dp(24), piezas.dp(8));
    hoja.setBackgroundColor(0xF20D0F1A);

    hoja.addView(
        piezas.sombreado(
            piezas.texto(
                IdiomaJuego.tr("Choose your character", "Elige tu personaje"),
                22,
                0xFFF6EFE0,
                Marca.titulos(a))),
        PielLanzador.ancho(piezas.dp(8)));

    View filete = piezas.filete(160);
    ((LinearLayout.LayoutParams) filete.getLayoutParams()).bottomMargin = piezas.dp(10);
    hoja.addView(filete);

    LinearLayout listaVer = new LinearLayout(a);
    listaVer.setOrientation(LinearLayout.VERTICAL);
    for (int i = 0; i < lista.size(); i++) {
      Personaje p = lista.get(i);
      // equalsIgnoreCase returns false for a null argument, so when there is no last-used name no
      // row is highlighted.
      final boolean esUltimo = p.nombre.equalsIgnoreCase(ultimo);
      // Separators go only between rows, so n characters get n-1 separators, and an empty list
      // shows neither rows nor separators.
      if (i > 0) listaVer.addView(piezas.separador());

      LinearLayout fila = new LinearLayout(a);
      fila.setOrientation(LinearLayout.VERTICAL);
      fila.setMinimumHeight(piezas.dp(56));
      fila.setGravity(Gravity.CENTER_VERTICAL);
      fila.setPadding(0, piezas.dp(12), 0, piezas.dp(12));
      fila.addView(
          piezas.texto(p.nombre, 19, esUltimo ? 0xFFF0C870 : 0xFFF6EFE0, Marca.titulos(a)));
      fila.addView(
          piezas.texto(
              p.detalle(piezas.es)
                  + (esUltimo ? IdiomaJuego.tr("  ·  last played", "  ·  el último que usaste") : ""),
              15,
              0xFFD8CDB6,
              Marca.texto(a)));
      // Each lambda captures its own p, so the row reports that character's name after closing the
      // dialog.
      fila.setOnClickListener(
          v -> {
            dialog.dismiss();
            eleccion.elige(p.nombre);
          });
      listaVer.addView(fila, PielLanzador.ancho(0));
    }
    ScrollView scroll = new ScrollView(a);
    scroll.addView(listaVer);
    // Height wrap_content with weight 1 gives the list the space the title and the create action
    // leave, instead of letting a long list push that action out of view.
    hoja.addView(scroll, new LinearLayout.LayoutParams(-1, -2, 1));

    hoja.addView(piezas.separador());

    TextView crear = piezas.texto(
        IdiomaJuego.tr("Create or delete characters", "Crear o borrar personajes"),
        16,
        0xFFF0C870,
        Marca.fuerte(a));
    crear.setGravity(Gravity.CENTER);
    crear.setMinHeight(piezas.dp(48));
    crear.setPadding(0, piezas.dp(14), 0, piezas.dp(14));
    crear.setOnClickListener(
        v -> {
          dialog.dismiss();
          eleccion.elige(null);
        });
    hoja.addView(crear, PielLanzador.ancho(0));

    dialog.setContentView(hoja);
    Window ventana = dialog.getWindow();
    if (ventana != null) {
      // A transparent window background lets only the sheet's own dark fill show.
      ventana.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      // The width is capped at 460dp and otherwise leaves a 32dp margin: a 400dp-wide screen gives
      // 368dp, and a 600dp-wide screen gives 460dp. The height -2 means wrap_content.
      ventana.setLayout(
          Math.min(piezas.dp(460), a.getResources().getDisplayMetrics().widthPixels - piezas.dp(32)),
          -2);
    }
    dialog.show();
  }
}
