package melnenix;

import javax.microedition.lcdui.Font;

/**
 * The fonts of the screens.
 */
public class Fonts {

    public static Font textFont;

    public Fonts() {
        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }
}
