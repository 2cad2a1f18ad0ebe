/* Stand-in of the host platform's import logger (kd.bos API): the messages of an import, per row. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<ImportLog> logs = new ArrayList<>();

    /** Logs a message for the row starting at the given index. */
    public ImportLog log(int rowIndex, String message) {
        ImportLog log = new ImportLog(String.valueOf(rowIndex), message);
        logs.add(log);
        return log;
    }

    public List<ImportLog> getLogs() {
        return logs;
    }

    public static class ImportLog {
        private final String key;
        private final String message;

        public ImportLog(String key, String message) {
            this.key = key;
            this.message = message;
        }

        public ImportLog fail() {
            return this;
        }

        public String getKey() {
            return key;
        }

        public String getMessage() {
            return message;
        }
    }
}
