// Stand-in for the platform's kd.bos.orm.query.QFilter: a condition on a field path ("=", "<>", "!=", "in",
// "not in", is null), joined with others by and(); the store turns it into SQL.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(filter);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** the filters joined to this one with and() */
    public List<QFilter> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " and " + nests);
    }
}
