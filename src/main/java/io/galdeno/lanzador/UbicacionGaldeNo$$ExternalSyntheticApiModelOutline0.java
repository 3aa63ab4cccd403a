/*
 * Declares an empty abstract class with no members; nothing here runs.
 */
package io.galdeno.lanzador;

public abstract /* synthetic */ class UbicacionGaldeNo$$ExternalSyntheticApiModelOutline0 {
}
