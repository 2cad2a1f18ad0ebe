package kd.scm.pmm.formplugin.edit;

import java.io.InputStream;
import java.util.Collections;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;

import standin.Forms;
import standin.Store;

/** Loads forms.json (protocols, goods, stock, a change bill) into the host stand-in and opens forms on it. */
final class FormsData {
    private FormsData() {
    }

    static void load() {
        try (InputStream in = FormsData.class.getResourceAsStream("/forms.json"); Scanner scanner = new Scanner(in, "UTF-8")) {
            Store.loadScenario(JSON.parseObject(scanner.useDelimiter("\\A").next()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Forms.View open(String form, Object id) {
        return Forms.open(form, id, false, Collections.emptyMap());
    }
}
