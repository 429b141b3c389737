// Stand-in for controlP5's ControlEvent (see ControlP5.java): the event that a button sends.
package controlP5;

public class ControlEvent {

    final Button controller;

    ControlEvent(Button controller) {
        this.controller = controller;
    }

    public Button getController() {
        return controller;
    }
}
