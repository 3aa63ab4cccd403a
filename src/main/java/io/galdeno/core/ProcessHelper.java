package io.galdeno.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Arranca procesos invitados y reparte su salida a los callbacks de depuración. */
public abstract class ProcessHelper {

    private static final CopyOnWriteArrayList<Callback<String>> depuracion = new CopyOnWriteArrayList<>();

    /** Cada línea de salida de los procesos llega a este callback, desde cualquier hilo. */
    public static void addDebugCallback(Callback<String> callback) {
        // The same instance is registered once, so repeated game starts don't duplicate lines.
        depuracion.addIfAbsent(callback);
    }

    public static void removeDebugCallback(Callback<String> callback) {
        depuracion.remove(callback);
    }

    /**
     * Arranca la orden (partida por espacios) con el entorno dado, o el heredado si es null.
     * Devuelve el proceso, o null si no arrancó. Al terminar, el callback recibe el código
     * de salida desde el hilo que lee la salida.
     */
    public static Process exec(String orden, String[] entorno, File directorio, Callback<Integer> alTerminar) {
        ProcessBuilder pb = new ProcessBuilder(orden.trim().split("\\s+"))
                .directory(directorio).redirectErrorStream(true);
        if (entorno != null) {
            // As with Runtime.exec, a given environment replaces the inherited one.
            Map<String, String> env = pb.environment();
            env.clear();
            for (String var : entorno) {
                int igual = var.indexOf('=');
                if (igual > 0) env.put(var.substring(0, igual), var.substring(igual + 1));
            }
        }
        Process proceso;
        try {
            proceso = pb.start();
        } catch (IOException e) {
            return null;
        }
        new Thread(() -> {
            // stdout and stderr arrive merged, one line at a time.
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(proceso.getInputStream(), StandardCharsets.UTF_8))) {
                String linea;
                while ((linea = in.readLine()) != null) {
                    for (Callback<String> cb : depuracion) cb.call(linea);
                }
            } catch (IOException ignored) {
            }
            int codigo;
            try {
                codigo = proceso.waitFor();
            } catch (InterruptedException e) {
                codigo = -1;
            }
            if (alTerminar != null) alTerminar.call(codigo);
        }, "galdeno-proceso").start();
        return proceso;
    }
}
