// Stand-in for androidx.core.graphics.Insets: four immutable edge sizes in pixels.
package androidx.core.graphics;

/**
 * Unlike the real Insets, this has no equals, so two instances with equal sizes are not equal
 * objects.
 */
public final class Insets {

    public final int left, top, right, bottom;

    private Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public static Insets of(int left, int top, int right, int bottom) {
        return new Insets(left, top, right, bottom);
    }
}
