// Stands in for the host platform: the form's data, header fields and the rows of entry "entryentity",
// each field kept under the exact name it was set with.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractFormDataModel {
    private final Map<String, Object> header = new HashMap<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public Object getValue(String name) {
        return header.get(name);
    }

    public void setValue(String name, Object value) {
        header.put(name, value);
    }

    public Object getValue(String name, int row) {
        return rows.get(row).get(name);
    }

    public void setValue(String name, Object value, int row) {
        rows.get(row).put(name, value);
    }

    public Map<String, Object> getEntryRow(int row) {
        return rows.get(row);
    }

    public int getEntryRowCount(String entryKey) {
        return rows.size();
    }

    public void createNewEntryRow(String entryKey) {
        rows.add(new LinkedHashMap<>());
    }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        rows.addAll(valueSetter.getRows());
    }

    public void beginInit() {
    }

    public void endInit() {
    }
}
