package io.galdeno.lanzador;

import android.app.Activity;
import android.content.Context;

/**
 * Aviso de que los gráficos del aparato no pueden con el juego, con la
 * opción de mandar un informe.
 */
abstract class AparatoNoCompatible {

    /**
     * ¿Este aparato ya se probó y no puede con el juego? Con los gráficos
     * elegidos a mano o sin prueba hecha, no hay nada que decidir.
     */
    static boolean es(Context c) {
        if (GraficosJuego.manual(c) != null) return false; // elección manual: se respeta
        ResultadoBanco banco = BancoGrafico.ultimo(c);
        // With no stored test result nothing is blocked.
        if (banco == null) return false;
        // decide() is called on every check, before ningunoFunciona() is asked.
        banco.decide();
        return banco.ningunoFunciona();
    }

    /**
     * The dialog's only action shares the app log through RegistroApp.comparte.
     */
    static void avisa(Activity act) {
        ProteccionSegundoPlano.cartel(act,
                IdiomaJuego.tr("Device not compatible", "Dispositivo no compatible"),
                IdiomaJuego.tr("Your device is not compatible with Sand & Steel: its graphics can't run the game.",
                        "Tu dispositivo no es compatible con Sand & Steel: sus gráficos no pueden con el juego."),
                IdiomaJuego.tr("If you think this is a mistake, send us a report and we'll look at your device. You can also run the graphics test again from Settings.",
                        "Si crees que es un error, mándanos un informe y miraremos tu dispositivo. También puedes repetir la prueba de gráficos desde Ajustes."),
                IdiomaJuego.tr("Send a report", "Enviar un informe"),
                () -> RegistroApp.comparte(act));
    }
}
