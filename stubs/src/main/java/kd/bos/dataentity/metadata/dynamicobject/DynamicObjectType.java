/** Stand-in for the platform API (kd.bos): the type of a DynamicObject, known here only by its name. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** The entity name, or the entry key for an entry row. */
    public String getName() {
        return name;
    }
}
