// Stand-in for the platform's kd.bos.entity.param.AppParam: which application's parameters to read.
package kd.bos.entity.param;

public class AppParam {

    private String appId;
    private String viewType;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
