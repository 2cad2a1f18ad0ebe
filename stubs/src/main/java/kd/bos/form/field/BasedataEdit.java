/* Stand-in of the host platform's reference field editor (kd.bos API). */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Tells the listeners that the selection list is about to open (the form runtime calls it). */
    public void fireBeforeF7Select(BeforeF7SelectEvent e) {
        listeners.forEach(listener -> listener.beforeF7Select(e));
    }
}
