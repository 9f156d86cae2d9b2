// Stand-in for the form platform's request context: the current user, org and tenant of this thread.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }
    };
    /**
     * Every thread starts with these fixed user, org and tenant values in this stub, while on the
     * platform the request context carries the signed-in session's user, org and tenant.
     */
    private long orgId = 100000L;
    private String userId = "1";
    private String userName = "administrator";
    private String tenantId = "tenant";
    private String accountId = "account";
    private String traceId = "trace";
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext copy = new RequestContext();
        copy.orgId = ctx.orgId;
        copy.userId = ctx.userId;
        copy.userName = ctx.userName;
        copy.tenantId = ctx.tenantId;
        copy.accountId = ctx.accountId;
        copy.traceId = ctx.traceId;
        copy.lang = ctx.lang;
        set(copy);
        return copy;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
