/** Stand-in for the platform API (kd.bos), part of the runner that plays the platform's part: JSON data in and out of the store. */
package kd.bos.runner;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DataStore;

/**
 * Format: top-level keys are entity names, each an array of records. In a record, an array of
 * objects is an entry (rows named by the key); {"$ref": "entity", "id": N} is a reference ({"id": N}
 * when the entity is unknown); "id" is a long, other numbers BigDecimal, booleans Boolean, strings
 * stay strings (dates too: getDate parses "yyyy-MM-dd[ HH:mm:ss]").
 */
public class JsonData {
    /** Adds the records of the file to the store (it is not cleared: see DataStore.clear()). */
    public static void load(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    /** Adds the records read to the store; records and rows without id get one. */
    public static void load(Reader reader) {
        List<DynamicObject> records = new ArrayList<>();
        for (Map.Entry<String, JsonElement> table : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
            for (JsonElement record : table.getValue().getAsJsonArray()) {
                records.add(toRecord(table.getKey(), record.getAsJsonObject()));
            }
        }
        DataStore.save(records.toArray(new DynamicObject[0]));
    }

    /** Writes the whole store in the same format (entities without records are left out). */
    public static void write(File file) throws IOException {
        JsonObject data = new JsonObject();
        for (String entity : DataStore.entityNames()) {
            JsonArray records = new JsonArray();
            for (DynamicObject record : DataStore.find(entity, null)) {
                records.add(toJson(record));
            }
            if (records.size() > 0) {
                data.add(entity, records);
            }
        }
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new GsonBuilder().setPrettyPrinting().create().toJson(data, writer);
        }
    }

    private static DynamicObject toRecord(String name, JsonObject json) {
        DynamicObject record = new DynamicObject(name);
        for (Map.Entry<String, JsonElement> property : json.entrySet()) {
            String key = property.getKey();
            JsonElement value = property.getValue();
            if (value.isJsonArray()) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(key);
                for (JsonElement row : value.getAsJsonArray()) {
                    rows.add(toRecord(key, row.getAsJsonObject()));
                }
            } else if (value.isJsonObject()) {
                JsonObject ref = value.getAsJsonObject();
                JsonElement entity = ref.get("$ref");
                record.getProperties().put(key, new DynamicObject.Ref(
                        entity == null ? null : entity.getAsString(), id(ref.get("id")), null));
            } else if (value.isJsonNull()) {
                record.getProperties().put(key, null);
            } else if ("id".equals(key)) {
                record.getProperties().put(key, id(value));
            } else {
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                record.getProperties().put(key, primitive.isBoolean() ? (Object) primitive.getAsBoolean()
                        : primitive.isNumber() ? (Object) primitive.getAsBigDecimal() : primitive.getAsString());
            }
        }
        return record;
    }

    /** A numeric id as Long, any other as String. */
    private static Object id(JsonElement id) {
        if (id == null || id.isJsonNull()) {
            return null;
        }
        return id.getAsJsonPrimitive().isNumber() ? (Object) id.getAsLong() : id.getAsString();
    }

    private static JsonObject toJson(DynamicObject record) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, Object> property : record.getProperties().entrySet()) {
            Object value = property.getValue();
            if (value instanceof DynamicObjectCollection) {
                JsonArray rows = new JsonArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
                json.add(property.getKey(), rows);
            } else if (value instanceof DynamicObject.Ref) {
                DynamicObject.Ref ref = (DynamicObject.Ref) value;
                JsonObject refJson = new JsonObject();
                if (ref.getEntity() != null) {
                    refJson.addProperty("$ref", ref.getEntity());
                }
                refJson.add("id", primitive(ref.getId()));
                json.add(property.getKey(), refJson);
            } else if (value != null) {
                json.add(property.getKey(), primitive(value));
            }
        }
        return json;
    }

    private static JsonElement primitive(Object value) {
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value.toString());
    }
}
