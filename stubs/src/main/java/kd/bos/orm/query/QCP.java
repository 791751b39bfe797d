// Stand-in for the platform's kd.bos.orm.query.QCP: the comparison operators.
package kd.bos.orm.query;

/**
 * Only "=" and "in" exist in this stub; the platform's QCP defines more operators, such as like.
 */
public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
}
