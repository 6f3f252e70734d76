// Stands in for the host platform: a piece of a deploy file's design metadata.
package kd.bos.metadata;

public abstract class AbstractDesignMeta {
}
