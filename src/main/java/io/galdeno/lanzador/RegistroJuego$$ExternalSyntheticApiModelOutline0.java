/*
 * Empty abstract class in the launcher package, with no members.
 */
package io.galdeno.lanzador;

public abstract class RegistroJuego$$ExternalSyntheticApiModelOutline0 {
}
