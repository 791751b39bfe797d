// Stand-in for the platform's kd.bos.algo.DataSet: the rows of a query, read once.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final Iterator<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    @Override
    public void close() {
        // nothing held open
    }
}
