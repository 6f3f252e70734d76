// Stands in for the host platform: keeps each deployed form's file, its unit and its bos_formmeta row.
package kd.bos.metadata.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MetadataDao {
    private static final Map<String, DeployFile> FILES = new HashMap<>();
    private static final Map<String, String> UNITS = new HashMap<>();

    public static List<DeployFile> getFormDeployFile(String id) {
        DeployFile file = FILES.get(id);
        return file == null ? List.of() : List.of(file);
    }

    public static String getUnitIdFromUnitrel(String formId) {
        return UNITS.get(formId);
    }

    // A redeploy replaces the form's file, unit and row.
    public static void deployMetadata(String text, String unitId, String bizappId) {
        DeployMetadata metadata = (DeployMetadata)new DcxmlSerializer(DeployMetadata.getDCBinder())
                .deserializeFromString(text, null);
        for (AbstractDesignMeta designMeta : metadata.getDesignMetas()) {
            DesignFormMeta form = (DesignFormMeta)designMeta;
            FILES.put(form.getId(), new DeployFile(text));
            UNITS.put(form.getId(), unitId);
            DynamicObject row = new DynamicObject();
            row.set("id", form.getId());
            row.set("number", form.getNumber());
            row.set("bizappid", form.getBizappId());
            row.set("inheritpath", form.getInheritPath());
            row.set("isv", form.getIsv());
            BusinessDataServiceHelper.save("bos_formmeta", row);
        }
    }
}
