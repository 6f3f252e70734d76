// Stands in for the host platform: a form's design metadata, read from the attributes of its element.
package kd.bos.metadata.form;

import java.util.Map;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignFormMeta extends AbstractDesignMeta {
    private final Map<String, String> attributes;

    public DesignFormMeta(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public String getId() {
        return attributes.get("Id");
    }

    public String getNumber() {
        return attributes.get("Number");
    }

    public String getParentId() {
        return attributes.get("ParentId");
    }

    public String getInheritPath() {
        return attributes.get("InheritPath");
    }

    public String getBizappId() {
        return attributes.get("BizappId");
    }

    public String getIsv() {
        return attributes.get("Isv");
    }
}
