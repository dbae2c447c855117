package kd.occ.ocbase.common.enums.allotbill;

/**
 * Stand-in for the base module (kd.occ.ocbase): allocation type of an allocation bill row;
 * stored codes "A" (single channel), "B" (several channels). toString gives the code.
 */
public enum AllotType {
    SINGLE_CHANNEL("A"),
    MULTI_CHANNEL("B");

    private final String value;

    AllotType(String value) {
        this.value = value;
    }

    /**
     * The type of a stored code; null for an unknown or empty code.
     */
    public static AllotType parse(String value) {
        for (AllotType type : values()) {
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
