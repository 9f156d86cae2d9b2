/*
 * Reads the tenant-sharing switch and the center file-service prefix from configuration. It also
 * maps a file address that starts with that prefix to this tenant's decoded real file path.
 */
package kd.imc.rim.common.multitenant.service;

import org.apache.commons.lang3.StringUtils;

import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 多租户（共享发票池）：配置 multi_tenant 为 1 时开启，文件在中心租户的文件服务（配置 multi_tenant_file_url）
 */
public class MultiTenantService {

    public boolean isMultiTenant() {
        return "1".equals(RimConfigUtils.getConfig("multi_tenant"));
    }

    /**
     * 中心租户文件服务的地址转为本租户文件服务的路径；不是中心租户的地址时为 null
     */
    public String getLocalUrl(String url) {
        String centerUrl = RimConfigUtils.getConfig("multi_tenant_file_url");
        // A blank address, an unset prefix or an address outside the prefix all give null, so
        // callers can tell center files apart from other addresses.
        if (StringUtils.isAnyBlank(url, centerUrl) || !url.startsWith(centerUrl)) {
            return null;
        }
        return FileUtils.getDecodeRealPath(url);
    }
}
