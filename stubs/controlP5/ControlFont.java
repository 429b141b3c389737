// Stand-in for controlP5's ControlFont (see ControlP5.java): the font a button's label uses.
package controlP5;

import processing.core.PFont;

public class ControlFont {

    final PFont font;

    public ControlFont(PFont font) {
        this.font = font;
    }
}
