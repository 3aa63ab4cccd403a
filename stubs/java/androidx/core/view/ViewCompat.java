// Stand-in for androidx.core.view.ViewCompat: insets calls on the framework View.
package androidx.core.view;

import android.view.View;

public class ViewCompat {

    public static void setOnApplyWindowInsetsListener(View v, OnApplyWindowInsetsListener oyente) {
        // A null listener throws here when insets arrive; the real ViewCompat clears the listener
        // instead.
        v.setOnApplyWindowInsetsListener((vista, insets) ->
                oyente.onApplyWindowInsets(vista, new WindowInsetsCompat(insets)).toWindowInsets());
    }

    public static void requestApplyInsets(View v) {
        v.requestApplyInsets();
    }
}
