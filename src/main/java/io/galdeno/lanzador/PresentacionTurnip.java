package io.galdeno.lanzador;

import android.content.Context;
import android.content.SharedPreferences;

import io.galdeno.container.GraphicsDrivers;

import java.util.ArrayList;
import java.util.List;

/**
 * Decide si Turnip presenta directo o por copia en este aparato, segun lo que dice el banco grafico.
 */
abstract class PresentacionTurnip {

    /** Al empezar: si va por copia y el banco no tiene ganador, se olvida la marca. */
    static void alEmpezar(Context contexto, ResultadoBanco r) {
        if (!porCopia(contexto)) {
            return;
        }
        if (r == null || r.ganador == null) {
            // Removing the mark makes porCopia false, so the next run presents directly again.
            prefs(contexto).edit().remove(CLAVE).apply();
        }
    }

    /** Al cerrar: si va por copia y no pasa ninguno, se olvida la marca. */
    static void cierra(Context contexto, ResultadoBanco r) {
        // Unlike alEmpezar, r must not be null here.
        if (porCopia(contexto) && !r.algunoPasa()) {
            prefs(contexto).edit().remove(CLAVE).apply();
        }
    }

    /** La opcion que desactiva la presentacion directa cuando va por copia. */
    static String config(Context contexto) {
        // The trailing "|" lets more options be appended directly. Direct presentation adds
        // nothing.
        return porCopia(contexto) ? "directRendering=0|" : "";
    }

    /** Como presenta Turnip, para el registro de la partida; vacio si no es Turnip. */
    static String paraRegistro(Context contexto) {
        if (!enTurnip(contexto)) {
            return "";
        }
        return porCopia(contexto) ? "turnip by copy" : "turnip direct";
    }

    /**
     * Si Turnip directo no paso ninguna prueba, devuelve las que pintan sin llegar y, si hay alguna,
     * marca este aparato para presentar por copia. Si no toca, devuelve una lista vacia.
     */
    static List otraRuta(Context contexto, ResultadoBanco r) {
        // A device already presenting by copy gets an empty list, so the mark is only set once.
        if (!enTurnip(contexto) || porCopia(contexto) || r.algunoPasa()) {
            return new ArrayList();
        }
        List pintan = r.pintanSinLlegar();
        if (!pintan.isEmpty()) {
            // The mark stores the device id. porCopia only honours it while BancoGrafico.aparato
            // still returns that same value.
            prefs(contexto).edit().putString(CLAVE, BancoGrafico.aparato(contexto)).apply();
        }
        return pintan;
    }

    /** Si el controlador por defecto es Turnip. */
    static boolean enTurnip(Context contexto) {
        // Only the first identifier of the default driver is checked.
        return "turnip".equals(GraphicsDrivers.parseIdentifiers(GraphicsDrivers.getDefaultDriver(contexto))[0]);
    }

    /** Si este aparato esta marcado para presentar por copia. */
    static boolean porCopia(Context contexto) {
        // Switching away from Turnip turns copying off, even though the stored mark stays.
        return enTurnip(contexto)
                && BancoGrafico.aparato(contexto).equals(prefs(contexto).getString(CLAVE, ""));
    }

    private static SharedPreferences prefs(Context contexto) {
        return contexto.getSharedPreferences("galdeno", Context.MODE_PRIVATE);
    }

    /** Clave con el aparato marcado para presentar por copia. */
    private static final String CLAVE = "turnip_por_copia";
}
