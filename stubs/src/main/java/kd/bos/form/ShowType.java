/* Stand-in of the host platform's way of showing an opened form (kd.bos API). */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage
}
