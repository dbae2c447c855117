/** Stand-in for the base module (kd.occ.ocbase): allocation type of an allocation bill row. */
package kd.occ.ocbase.common.enums.allotbill;

/**
 * Stored codes "A" (single channel), "B" (several channels). toString gives the code.
 */
public enum AllotType {
    SINGLE_CHANNEL("A"),
    MULTI_CHANNEL("B");

    private final String value;

    AllotType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
