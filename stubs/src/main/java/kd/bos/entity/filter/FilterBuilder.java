// Stand-in for the platform's kd.bos.entity.filter.FilterBuilder: turns the rows of a stored condition into a QFilter.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final List<CRCondition.FilterRow> rows;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, List<CRCondition.FilterRow> rows, boolean ignoreInvalid) {
        this.rows = rows;
    }

    public void buildFilter(boolean ignoreInvalid) {
        filter = null;
        for (CRCondition.FilterRow row : rows) {
            QFilter one = new QFilter(row.getField(), row.getCompare(), row.getValue());
            filter = filter == null ? one : filter.and(one);
        }
    }

    /** null when the condition has no rows */
    public QFilter getQFilter() {
        return filter;
    }
}
