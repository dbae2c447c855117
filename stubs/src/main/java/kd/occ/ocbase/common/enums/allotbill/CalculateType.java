/** Stand-in for the base module (kd.occ.ocbase): calculation type of an allocation bill row. */
package kd.occ.ocbase.common.enums.allotbill;

/**
 * Stored codes "A" (by percent), "B" (by quantity). toString gives the code.
 */
public enum CalculateType {
    BY_PERCENT("A"),
    BY_QTY("B");

    private final String value;

    CalculateType(String value) {
        this.value = value;
    }

    /**
     * The type of a stored code; null for an unknown or empty code.
     */
    public static CalculateType parse(String value) {
        for (CalculateType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }
}
