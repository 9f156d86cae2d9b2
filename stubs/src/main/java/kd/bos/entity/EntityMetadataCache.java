// Stand-in for the form platform's entity metadata cache: types come from the designs under /metadata.
package kd.bos.entity;

import kd.bos.stub.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Metadata.entityType(number);
    }
}
