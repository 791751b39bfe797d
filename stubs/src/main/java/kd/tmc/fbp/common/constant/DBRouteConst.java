// Stand-in for the TMC base library's kd.tmc.fbp.common.constant.DBRouteConst.
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    public static final DBRoute TMC = DBRoute.of("tmc");
}
