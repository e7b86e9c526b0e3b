// Stand-in for the host platform's metadata cache: every entity is a query entity over a store table.
package kd.bos.entity;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return new QueryEntityType(entityName);
    }
}
