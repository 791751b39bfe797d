// Stand-in for the platform's kd.bos.kdtx.common.Param: the parameter of a distributed-transaction branch.
package kd.bos.kdtx.common;

import java.io.Serializable;

public interface Param extends Serializable {
}
