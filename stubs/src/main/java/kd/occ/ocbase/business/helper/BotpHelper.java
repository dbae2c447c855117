/** Stand-in for the base module (kd.occ.ocbase): bill conversion (push) by a conversion rule. */
package kd.occ.ocbase.business.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Makes new, unsaved target bills from selected source rows: one target bill per source bill,
 * one target entry row per selected source row, and one target sub-row per sub-row of it.
 * <p>
 * A rule is the application resource {@code botp/<ruleId>.properties}:
 * <pre>
 * source=&lt;source entity&gt;
 * target=&lt;target entity&gt;
 * entry=&lt;source entry&gt;&gt;&lt;target entry&gt;
 * subentry=&lt;source sub-entry&gt;&gt;&lt;target sub-entry&gt;
 * head.&lt;target field&gt;=&lt;value&gt;     (header)
 * entry.&lt;target field&gt;=&lt;value&gt;    (entry row)
 * sub.&lt;target field&gt;=&lt;value&gt;      (sub-row)
 * </pre>
 * A value is a field of the source record at the same level (header, entry row, sub-row),
 * copied as it is (a reference stays a reference); {@code =text} the constant text;
 * {@code @entity:id} a reference to that stored record; {@code $billid} the source bill id;
 * {@code $entryid} the source entry row id. An empty source value leaves the target field empty.
 */
public class BotpHelper {

    private static final String RULE_FOLDER = "botp/";

    /**
     * The target bills made from the selected rows by rule ruleId, in the order of the source
     * bills.
     */
    public static List<DynamicObject> getConvertResultBill(List<ListSelectedRow> rows, String sourceEntity,
            String targetEntity, String ruleId) {
        List<DynamicObject> targetBills = new ArrayList<>();
        Properties rule = loadRule(ruleId);
        String[] entryKeys = rule.getProperty("entry").split(">");
        String[] subKeys = rule.getProperty("subentry").split(">");

        // Selected entry row ids by source bill id, bills in the order first selected.
        Map<Object, Set<Object>> rowIdsByBillId = new LinkedHashMap<>();
        for (ListSelectedRow row : rows) {
            rowIdsByBillId.computeIfAbsent(row.getPrimaryKeyValue(), k -> new LinkedHashSet<>()).add(row.getEntryPrimaryKeyValue());
        }

        DynamicObject[] sourceBills = BusinessDataServiceHelper.load(sourceEntity, "id",
                new QFilter[]{new QFilter("id", "in", rowIdsByBillId.keySet())});
        Map<Object, DynamicObject> sourceBillById = new LinkedHashMap<>();
        for (DynamicObject sourceBill : sourceBills) {
            sourceBillById.put(sourceBill.getPkValue(), sourceBill);
        }

        for (Map.Entry<Object, Set<Object>> billRows : rowIdsByBillId.entrySet()) {
            DynamicObject sourceBill = sourceBillById.get(billRows.getKey());
            DynamicObject targetBill = BusinessDataServiceHelper.newDynamicObject(targetEntity);
            copyFields(rule, "head.", sourceBill, targetBill, sourceBill, null);
            for (DynamicObject sourceRow : sourceBill.getDynamicObjectCollection(entryKeys[0])) {
                if (!billRows.getValue().contains(sourceRow.getPkValue())) {
                    continue;
                }
                DynamicObject targetRow = targetBill.getDynamicObjectCollection(entryKeys[1]).addNew();
                copyFields(rule, "entry.", sourceRow, targetRow, sourceBill, sourceRow);
                for (DynamicObject sourceSubRow : sourceRow.getDynamicObjectCollection(subKeys[0])) {
                    DynamicObject targetSubRow = targetRow.getDynamicObjectCollection(subKeys[1]).addNew();
                    copyFields(rule, "sub.", sourceSubRow, targetSubRow, sourceBill, sourceRow);
                }
            }
            targetBills.add(targetBill);
        }
        return targetBills;
    }

    /**
     * Reads the rule resource; an exception when there is none.
     */
    private static Properties loadRule(String ruleId) {
        InputStream in = BotpHelper.class.getClassLoader().getResourceAsStream(RULE_FOLDER + ruleId + ".properties");
        Properties rule = new Properties();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            rule.load(reader);
        } catch (IOException e) {
            throw new KDBizException("Conversion rule " + ruleId + " cannot be read: " + e.getMessage());
        }
        return rule;
    }

    /**
     * Sets every target field of one level (prefix "head.", "entry." or "sub.") from its value.
     */
    private static void copyFields(Properties rule, String prefix, DynamicObject source, DynamicObject target,
            DynamicObject sourceBill, DynamicObject sourceRow) {
        for (String key : rule.stringPropertyNames()) {
            if (!key.startsWith(prefix)) {
                continue;
            }
            Object value = getValue(rule.getProperty(key).trim(), source, sourceBill, sourceRow);
            if (value != null) {
                target.set(key.substring(prefix.length()), value);
            }
        }
    }

    private static Object getValue(String spec, DynamicObject source, DynamicObject sourceBill, DynamicObject sourceRow) {
        if (spec.startsWith("=")) {
            return spec.substring(1);
        }
        if (spec.startsWith("@")) {
            int colon = spec.lastIndexOf(':');
            String entity = spec.substring(1, colon);
            long id = Long.parseLong(spec.substring(colon + 1).trim());
            return BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[]{new QFilter("id", "=", id)});
        }
        if ("$billid".equals(spec)) {
            return sourceBill.getPkValue();
        }
        if ("$entryid".equals(spec)) {
            return sourceRow.getPkValue();
        }
        return source.get(spec);
    }
}
