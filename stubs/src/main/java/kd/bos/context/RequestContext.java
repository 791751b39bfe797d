// Stand-in for the platform's kd.bos.context.RequestContext: the current user and org, set by the start.
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private String userId = "";
    private String userName = "";
    private String tenantId = "";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public long getCurrUserId() {
        return userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

}
