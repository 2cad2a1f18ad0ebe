/* Stand-in of the host platform's page cache (kd.bos API): strings kept for one opened form. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
