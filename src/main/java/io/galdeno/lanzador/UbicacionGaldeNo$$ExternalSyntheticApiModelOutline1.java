/*
 * Declares another empty abstract class with no members or behaviour.
 */
package io.galdeno.lanzador;

public abstract /* synthetic */ class UbicacionGaldeNo$$ExternalSyntheticApiModelOutline1 {
}
