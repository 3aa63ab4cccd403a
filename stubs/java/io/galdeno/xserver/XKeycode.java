// Stand-in for the X server's key codes: the X11 keycodes (evdev code + 8) of the keys the app sends.
package io.galdeno.xserver;

public enum XKeycode {
    KEY_ESC(9),
    KEY_TAB(23),
    KEY_Q(24),
    KEY_E(26),
    KEY_T(28),
    KEY_Y(29),
    KEY_U(30),
    KEY_I(31),
    KEY_P(33),
    KEY_CTRL_L(37),
    KEY_A(38),
    KEY_S(39),
    KEY_H(43),
    KEY_L(46),
    KEY_C(54),
    KEY_ALT_L(64);

    public final byte id;

    XKeycode(int id) {
        this.id = (byte) id;
    }
}
