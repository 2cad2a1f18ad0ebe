/* Stand-in of the host platform's entity property (kd.bos API). */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    void setValue(Object obj, Object value);
}
