// Stand-in for the platform's kd.bos.kdtx.common.invoke.DtxResponse: what a branch answers.
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
