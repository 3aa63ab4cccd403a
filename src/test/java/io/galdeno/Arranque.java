package io.galdeno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the host's part and no more. It starts the activity that the manifest names
 * MAIN/LAUNCHER, lets the main looper run, saves a screenshot and prints the texts on screen.
 * Run: mvn test -Dtest=Arranque (-Darranque.segundos=N)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void arranca() throws Exception {
        Dispositivo.prepara();
        Context app = RuntimeEnvironment.getApplication();
        Intent lanza = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> clase =
                Class.forName(lanza.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(clase, lanza).setup().get();
        Dispositivo.pasa(1000L * Long.getLong("arranque.segundos", 8));
        File png = new File("target/arranque.png");
        Dispositivo.captura(a, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        System.out.println("On screen:\n" + Dispositivo.pantalla(a));
    }
}
