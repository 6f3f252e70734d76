// Stands in for the host platform: the design metadata that a deploy file holds.
package kd.bos.metadata.deploy;

import java.util.List;

import kd.bos.metadata.AbstractDesignMeta;

public class DeployMetadata {
    private final List<AbstractDesignMeta> designMetas;

    public DeployMetadata(List<AbstractDesignMeta> designMetas) {
        this.designMetas = designMetas;
    }

    // The stand-in serializer knows its one element type, so the binder carries nothing.
    public static Object getDCBinder() {
        return null;
    }

    public List<AbstractDesignMeta> getDesignMetas() {
        return designMetas;
    }
}
