/*
 * Immutable holder that ties an item id and a lot number to that lot's id; the constructor sets
 * all three once, and the getters only read them back.
 */
package kd.occ.ococic.pojo;

/**
 * @description 批号主档: 商品、批号及批号ID
 */
public class LotVO {
    private final Long itemID;
    private final String number;
    private final Long lotID;

    public LotVO(Long itemID, String number, Long lotID) {
        this.itemID = itemID;
        this.number = number;
        this.lotID = lotID;
    }

    public Long getItemID() {
        return itemID;
    }

    public String getNumber() {
        return number;
    }

    public Long getLotID() {
        return lotID;
    }
}
