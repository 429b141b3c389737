// Stand-in for controlP5's Button (see ControlP5.java): a rectangle with its name centred,
// in its background colour, its foreground colour while the mouse is over it and its active
// colour while pressed. A click inside it, or setValue, sends an event.
package controlP5;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class Button {

    final ControlP5 cp5;
    final String name;
    float value;
    float x, y;
    int w, h;
    boolean visible = true;
    boolean pressed;
    int colorActive, colorBackground, colorForeground;
    ControlFont font;

    Button(ControlP5 cp5, String name, float value) {
        this.cp5 = cp5;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Button setColorActive(int color) {
        colorActive = color;
        return this;
    }

    public Button setColorBackground(int color) {
        colorBackground = color;
        return this;
    }

    public Button setColorForeground(int color) {
        colorForeground = color;
        return this;
    }

    public Button setFont(ControlFont font) {
        this.font = font;
        return this;
    }

    public Button setValue(float value) {
        this.value = value;
        cp5.broadcast(this);
        return this;
    }

    public Button setPosition(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public Button setSize(int w, int h) {
        this.w = w;
        this.h = h;
        return this;
    }

    public Button setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    boolean inside(float mx, float my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    void draw(PApplet app) {
        app.pushStyle();
        app.noStroke();
        app.rectMode(PApplet.CORNER);
        app.fill(pressed ? colorActive : inside(app.mouseX, app.mouseY) ? colorForeground : colorBackground);
        app.rect(x, y, w, h);
        if (font != null) app.textFont(font.font);
        app.fill(255);
        app.textAlign(PApplet.CENTER, PApplet.CENTER);
        app.text(name, x + w / 2f, y + h / 2f);
        app.popStyle();
    }

    // A click is a press and a release inside the visible button.
    void mouseEvent(MouseEvent event) {
        if (event.getAction() == MouseEvent.PRESS) {
            pressed = visible && inside(event.getX(), event.getY());
        } else if (event.getAction() == MouseEvent.RELEASE) {
            boolean click = pressed && visible && inside(event.getX(), event.getY());
            pressed = false;
            if (click) cp5.broadcast(this);
        }
    }
}
