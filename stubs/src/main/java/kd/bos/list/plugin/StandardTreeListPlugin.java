/* Stand-in of the host platform's tree list plug-in base (kd.bos API); standin.Forms also fires initializeTree. */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class StandardTreeListPlugin extends AbstractFormPlugin {
    public void initializeTree(EventObject e) {
    }
}
