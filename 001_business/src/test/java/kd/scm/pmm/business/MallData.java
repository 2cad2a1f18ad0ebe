package kd.scm.pmm.business;

import java.io.InputStream;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;

import standin.Store;

/**
 * Loads the mall test data (mall.json: a home page configuration, goods classes, product obtain schemes, goods and
 * order-line search documents, mappings) into the host stand-in.
 */
public final class MallData {
    private MallData() {
    }

    public static void load() {
        try (InputStream in = MallData.class.getResourceAsStream("/mall.json"); Scanner scanner = new Scanner(in, "UTF-8")) {
            Store.loadScenario(JSON.parseObject(scanner.useDelimiter("\\A").next()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
