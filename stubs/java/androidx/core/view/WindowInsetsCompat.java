// Stand-in for androidx.core.view.WindowInsetsCompat: wraps the framework WindowInsets.
package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public class WindowInsetsCompat {

    public static final WindowInsetsCompat CONSUMED = new WindowInsetsCompat(WindowInsets.CONSUMED);

    private final WindowInsets insets;

    WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    WindowInsets toWindowInsets() {
        return insets;
    }

    public Insets getInsets(int tipos) {
        // This needs the framework getInsets, which exists only from API 30; the real class also
        // serves older versions.
        android.graphics.Insets i = insets.getInsets(tipos);
        return Insets.of(i.left, i.top, i.right, i.bottom);
    }

    /** Type masks are the framework's, since the wrapped insets read them. */
    public static final class Type {
        public static int systemBars() { return WindowInsets.Type.systemBars(); }

        public static int displayCutout() { return WindowInsets.Type.displayCutout(); }

        public static int ime() { return WindowInsets.Type.ime(); }
    }
}
