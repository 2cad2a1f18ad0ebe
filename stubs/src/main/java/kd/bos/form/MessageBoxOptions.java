/* Stand-in of the host platform's message box buttons (kd.bos API). */
package kd.bos.form;

public enum MessageBoxOptions {
    OK, YesNo
}
