package io.galdeno.core;

/** Respuesta de una operación, a menudo asíncrona. */
public interface Callback<T> {
    void call(T valor);
}
