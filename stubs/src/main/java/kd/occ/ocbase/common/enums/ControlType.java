/** Stand-in for the base module (kd.occ.ocbase): how strictly a parameter controls an operation. */
package kd.occ.ocbase.common.enums;

/**
 * Stored codes "A" (strong control), "B" (warning), "C" (no control).
 */
public enum ControlType {
    STRONG_CONTROL("A"),
    WARNNING("B"),
    NO_CONTROL("C");

    private final String value;

    ControlType(String value) {
        this.value = value;
    }

    /**
     * The type of a stored code; no control for an unknown or empty code.
     */
    public static ControlType parse(String value) {
        for (ControlType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return NO_CONTROL;
    }
}
