// Stand-in for the TMC base library's kd.tmc.fbp.service.ebservice.bean.SyncStatusResult: the answer of a status sync.
package kd.tmc.fbp.service.ebservice.bean;

import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

public class SyncStatusResult {

    private EBResultStatusCode statusCode;
    private String errMsg;

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
