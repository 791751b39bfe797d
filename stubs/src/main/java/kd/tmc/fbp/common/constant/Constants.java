// Stand-in for the TMC base library's kd.tmc.fbp.common.constant.Constants.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;
}
