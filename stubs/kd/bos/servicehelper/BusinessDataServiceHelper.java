// Stands in for the host platform: its business data, held in memory as rows of each entity by id.
package kd.bos.servicehelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<String, DynamicObject>> TABLES = new HashMap<>();

    public static DynamicObject loadSingleFromCache(Object id, String entityName, String selectProperties) {
        return table(entityName).get(String.valueOf(id));
    }

    public static Collection<DynamicObject> load(String entityName) {
        return table(entityName).values();
    }

    public static void save(String entityName, DynamicObject row) {
        table(entityName).put(row.getString("id"), row);
    }

    private static Map<String, DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }
}
