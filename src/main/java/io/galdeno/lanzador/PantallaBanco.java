package io.galdeno.lanzador;

import io.galdeno.XServerDisplayActivity;

/** Actividad del banco; todo su comportamiento viene de XServerDisplayActivity. */
public final class PantallaBanco extends XServerDisplayActivity {}
