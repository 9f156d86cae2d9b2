// Stand-in for the form platform's main entity type, read from the entity design.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** A type built in memory (not from a design), e.g. to supply the columns of a filter grid. */
    public MainEntityType() {
        super(null);
    }

    private String extendName;

    public String getExtendName() {
        return extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    /**
     * This setter and the three below have empty bodies, so the value is dropped in this stub,
     * while the platform's entity type keeps it.
     */
    public void setAppId(String appId) {
    }

    public void setMainOrg(String mainOrg) {
    }

    public void setFromDatabase(kd.bos.dataentity.entity.DynamicObject fromDatabase) {
    }

    public void setDBRouteKey(String dbRouteKey) {
    }
}
