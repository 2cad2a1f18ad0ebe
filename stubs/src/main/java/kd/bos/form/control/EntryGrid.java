/* Stand-in of the host platform's entry grid (kd.bos API): selecting a row makes it the entry's current row. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class EntryGrid extends Control {
    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void selectRows(int rowIndex, boolean focus) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), rowIndex);
    }
}
