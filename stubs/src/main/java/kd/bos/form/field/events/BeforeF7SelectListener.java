/* Stand-in of the host platform's listener before a selection list opens (kd.bos API). */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
