// Stands in for the host platform: queries of one entity's rows.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    // Returns whole rows that pass every filter, ascending by the first word of orderBy.
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        String orderField = orderBy.split(" ")[0];
        return BusinessDataServiceHelper.load(entityName).stream()
                .filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)))
                .sorted(Comparator.comparing(row -> row.getString(orderField)))
                .toArray(DynamicObject[]::new);
    }

    public DynamicObject queryOne(String selectFields, Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, entityName, selectFields);
    }
}
