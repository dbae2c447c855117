package kd.occ.ococic.enums;

/**
 * @description 序列号状态 (snstatus)
 */
public enum SnStatusEnum {
    /** 在途 */
    ONWAY("1"),
    /** 在库 */
    INSTOCK("2"),
    /** 渠道出库 */
    CHANNELOUTSTOCK("3");

    private final String value;

    SnStatusEnum(String value) {
        this.value = value;
    }

    /**
     * The code stored in snstatus.
     */
    public String getValue() {
        return value;
    }

    /**
     * The code stored in snstatus, as getValue().
     */
    @Override
    public String toString() {
        return value;
    }
}
