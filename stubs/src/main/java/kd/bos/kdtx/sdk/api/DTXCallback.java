// Stand-in for the platform's kd.bos.kdtx.sdk.api.DTXCallback: called when a session's branches have run.
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResult;

public interface DTXCallback {

    void callback(DtxResult dtxResult);
}
