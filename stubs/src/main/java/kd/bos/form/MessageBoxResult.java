/* Stand-in of the host platform's message box answer (kd.bos API). */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
