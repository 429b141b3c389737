// Stand-in for the controlP5 library, which no registry reachable here serves: a small
// working replacement with only what GG2 calls. It keeps its buttons, draws the visible ones
// after each frame of the sketch and turns the sketch's mouse clicks into events.
package controlP5;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class ControlP5 {

    final PApplet app;
    final ArrayList<Button> buttons = new ArrayList<Button>();

    public ControlP5(PApplet app) {
        this.app = app;
        app.registerMethod("draw", this);
        app.registerMethod("mouseEvent", this);
    }

    public Button addButton(String name, float value) {
        Button button = new Button(this, name, value);
        buttons.add(button);
        return button;
    }

    public void draw() {
        for (Button button : buttons) {
            if (button.visible) button.draw(app);
        }
    }

    public void mouseEvent(MouseEvent event) {
        for (Button button : new ArrayList<Button>(buttons)) {
            button.mouseEvent(event);
        }
    }

    // Calls the sketch's controlEvent(ControlEvent), then its method named after the button with
    // the value as an int, where the sketch has them.
    void broadcast(Button button) {
        invoke("controlEvent", ControlEvent.class, new ControlEvent(button));
        invoke(button.getName(), int.class, (int) button.value);
    }

    void invoke(String method, Class<?> type, Object argument) {
        try {
            app.getClass().getMethod(method, type).invoke(app, argument);
        } catch (NoSuchMethodException e) {
            // the sketch does not listen for this event
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
