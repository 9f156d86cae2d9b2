// Stand-in for the form platform's ISV service: the developer the tenant's extensions belong to; this host has none.
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;

public class ISVServiceHelper {
    public static ISVInfo getISVInfo() {
        return null;
    }
}
