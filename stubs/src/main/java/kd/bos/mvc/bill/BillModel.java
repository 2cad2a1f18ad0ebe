/* Stand-in of the host platform's bill data model (kd.bos API). */
package kd.bos.mvc.bill;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class BillModel extends AbstractFormDataModel {
    public BillModel(DynamicObject dataEntity, Consumer<PropertyChangedArgs> listener) {
        super(dataEntity, listener);
    }
}
