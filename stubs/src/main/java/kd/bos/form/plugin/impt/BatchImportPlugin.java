/* Stand-in of the host platform's batch import plug-in (kd.bos API): sees all rows before they are saved. */
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public abstract class BatchImportPlugin {
    protected boolean isForceBatch() {
        return false;
    }

    /** Rows removed from billdatas are not saved. */
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }
}
