// Stand-in for the TMC base library's kd.tmc.fbp.service.ebservice.data.EBResultStatusCode.
package kd.tmc.fbp.service.ebservice.data;

public enum EBResultStatusCode {
    SUCCESS, ERROR, ROLLBACK
}
