package io.galdeno.lanzador;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sensibilidad de cámara del cliente, en porcentaje (25..300, en pasos de 25),
 * guardada en las preferencias del lanzador.
 */
abstract class SensibilidadCamara {

  private static final int MIN = 25;
  private static final int MAX = 300;
  private static final int DEFECTO = 100;

  /**
   * -1 means not loaded yet. The first read loads the stored value and clamps it.
   */
  private static volatile int porcentaje = -1;

  private static int acota(int p) {
    return Math.max(MIN, Math.min(MAX, p));
  }

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
  }

  static int porcentaje(Context ctx) {
    if (porcentaje < 0) porcentaje = acota(prefs(ctx).getInt("sensibilidad_camara", DEFECTO));
    return porcentaje;
  }

  static int cambia(Context ctx, int pasos) {
    // Each step is 25 points. From 100, +3 gives 175, and -10 stops at 25.
    int nuevo = acota(porcentaje(ctx) + pasos * 25);
    porcentaje = nuevo;
    prefs(ctx).edit().putInt("sensibilidad_camara", nuevo).apply();
    return nuevo;
  }

  /** Multiplicador de cámara: el 100 % equivale a 0.6. */
  static float factor(Context ctx) {
    // For example, 150 % gives 0.9 and 25 % gives 0.15.
    return (porcentaje(ctx) * 0.6f) / 100f;
  }
}
