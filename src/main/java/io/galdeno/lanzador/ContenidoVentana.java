package io.galdeno.lanzador;

import android.view.View;

import org.json.JSONObject;

/**
 * Contenido de una ventana. Cada clase sabe pintar una cosa con sus propios
 * controles.
 */
interface ContenidoVentana
{
    /** El contenido, ya montado. */
    View vista ();

    /** Llega el estado de la ventana en JSON. */
    void actualiza (JSONObject estado);
}
