// Stand-in for Flashback's ReplayUI.
package com.moulberry.flashback.editor.ui;

public class ReplayUI {
    private static byte[] font;

    /** Loads the fonts the editor's UI draws with. */
    public static void init() {
        font = loadFont("inter.ttf");
    }

    private static byte[] loadFont(String name) {
        return new byte[0];
    }
}
