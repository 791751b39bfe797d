// Stand-in for the platform's kd.bos.algo.DataSet: the rows of a query, read once.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row> {

    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }
}
