/* Stand-in of the host platform's bill form plug-in base (kd.bos API). */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
