package io.galdeno.lanzador;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.util.List;

/**
 * El enrutado del audio durante la llamada: modo comunicación y salida por auriculares o por el
 * altavoz.
 */
abstract class ModoLlamada {

    /** Si se llegó a poner: {@link #quita} no toca el audio si nunca se puso. */
    private static boolean puesto;

    /**
     * Elige la salida de comunicaciones: unos auriculares si los hay; si no, el altavoz integrado;
     * {@code null} si no hay ninguno de los dos.
     */
    private static AudioDeviceInfo eligeSalida(List<AudioDeviceInfo> destinos) {
        // The first headset in list order is returned at once. Among speakers, the last one seen
        // is kept.
        AudioDeviceInfo elegido = null;
        for (AudioDeviceInfo info : destinos) {
            if (esAuricular(info.getType())) return info;
            if (info.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) elegido = info;
        }
        return elegido;
    }

    /** Auriculares de cable, USB o Bluetooth. */
    private static boolean esAuricular(int tipo) {
        return tipo == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || tipo == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || tipo == AudioDeviceInfo.TYPE_USB_HEADSET
                || tipo == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || tipo == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || tipo == AudioDeviceInfo.TYPE_BLE_HEADSET;
    }

    /** Si entre las salidas hay unos auriculares. */
    private static boolean hayAuriculares(AudioManager audio) {
        AudioDeviceInfo[] destinos = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo dispositivo : destinos) {
            if (esAuricular(dispositivo.getType())) return true;
        }
        return false;
    }

    /** Entra en modo comunicación y dirige la salida a los auriculares o al altavoz. */
    static synchronized void pon(Context contexto) {
        AudioManager audio = (AudioManager) contexto.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return;
        try {
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // From API 31 the communication device is chosen directly. Older versions only switch
            // the speakerphone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo salida = eligeSalida(audio.getAvailableCommunicationDevices());
                // With neither a headset nor a speaker, the system's own choice is left in place.
                if (salida != null) audio.setCommunicationDevice(salida);
            } else {
                // Altavoz solo a falta de auriculares.
                audio.setSpeakerphoneOn(!hayAuriculares(audio));
            }
            // Set only after every step has gone through. A thrown exception leaves it false.
            puesto = true;
        } catch (RuntimeException mudo) {
            // Si el sistema lo rechaza, el audio sigue como estaba.
        }
    }

    /** Sale del modo llamada si se llegó a entrar. */
    static synchronized void quita(Context contexto) {
        if (!puesto) return;
        // Cleared before any system call, so a repeated quita does nothing even if this one fails.
        puesto = false;
        AudioManager audio = (AudioManager) contexto.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audio.clearCommunicationDevice();
            } else {
                audio.setSpeakerphoneOn(false);
            }
            // The mode goes back to normal after the output is released, the reverse of the order
            // in pon.
            audio.setMode(AudioManager.MODE_NORMAL);
        } catch (RuntimeException ignorado) {
            // Si el sistema lo rechaza, no hay nada más que deshacer.
        }
    }
}
