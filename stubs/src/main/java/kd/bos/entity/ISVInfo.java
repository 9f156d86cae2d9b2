// Stand-in for the form platform's ISV (developer) information of the tenant.
package kd.bos.entity;

public class ISVInfo {
    private String id;

    public String getId() {
        return id;
    }
}
