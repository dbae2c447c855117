/*
 * Immutable holder that ties an item id and a serial number to the id of its serial master; the
 * constructor sets all three fields once, and the getters only read them back.
 */
package kd.occ.ococic.pojo;

/**
 * @description 序列号主档: 商品、序列号及主档ID
 */
public class SnMainFileVO {
    private final Long itemID;
    private final String number;
    private final Long snMainFileID;

    public SnMainFileVO(Long itemID, String number, Long snMainFileID) {
        this.itemID = itemID;
        this.number = number;
        this.snMainFileID = snMainFileID;
    }

    public Long getItemID() {
        return itemID;
    }

    public String getNumber() {
        return number;
    }

    public Long getSnMainFileID() {
        return snMainFileID;
    }
}
