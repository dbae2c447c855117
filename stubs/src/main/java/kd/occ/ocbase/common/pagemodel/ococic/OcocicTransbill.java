/** Stand-in for the base module (kd.occ.ocbase): field keys of the transfer bill page model. */
package kd.occ.ocbase.common.pagemodel.ococic;

public class OcocicTransbill {

    /** Id of a transfer bill row (entry itementry). */
    public static final String E_itementry_id = "itementry.id";
}
