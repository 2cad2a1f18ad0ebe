/* Stand-in of the host platform's import plug-in interface (kd.bos API): asked for each row before it is imported. */
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger.ImportLog;

public interface IImportPlugin {
    /** False rejects the row; the reasons go into importlogs. */
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        return true;
    }
}
