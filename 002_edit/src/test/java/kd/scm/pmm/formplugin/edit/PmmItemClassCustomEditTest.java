/*
 * Checks that setting iscontainlower to true on the item-class form leaves that field hidden.
 */
package kd.scm.pmm.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.Forms;

class PmmItemClassCustomEditTest {
    @Test
    void treeKeepsIsContainLowerHidden() {
        FormsData.load();
        Forms.View view = FormsData.open("pmm_itemclass", null);
        view.set("iscontainlower", true, null);

        assertEquals("{iscontainlower=false}", view.visible.toString());
    }
}
