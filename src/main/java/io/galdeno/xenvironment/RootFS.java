package io.galdeno.xenvironment;

import android.content.Context;

import java.io.File;

/** El sistema de ficheros Linux donde corren Wine y los contenedores: {@code <files>/imagefs}. */
public class RootFS {

    private final File rootDir;

    private RootFS(File rootDir) {
        this.rootDir = rootDir;
    }

    public static RootFS find(Context contexto) {
        return new RootFS(new File(contexto.getFilesDir(), "imagefs"));
    }

    public File getRootDir() {
        return rootDir;
    }
}
