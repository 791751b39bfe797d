// Stand-in for the TMC base library's kd.tmc.fbp.common.constant.RpcResultStatusCode.
package kd.tmc.fbp.common.constant;

public enum RpcResultStatusCode {
    SUCCESS, ERROR
}
