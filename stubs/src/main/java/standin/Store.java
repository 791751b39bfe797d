// Stand-in platform internals: the H2 store behind the ORM. Tables come from the metadata (main table pk fid, entry
// table pk fentryid plus fid and fseq, every other column f + field key); QFilter paths become SQL with joins.
package standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Pattern AS_ALIAS = Pattern.compile("(?i)(.+?)\\s+as\\s+(\\w+)");
    private static final Pattern COUNT_DISTINCT = Pattern.compile("(?i)count\\(\\s*distinct\\s+([\\w.]+)\\s*\\)");
    private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);
    private static final Set<String> READY = ConcurrentHashMap.newKeySet();
    private static String url = "jdbc:h2:mem:fca;DB_CLOSE_DELAY=-1";
    private static Connection base;

    private Store() {
    }

    private static final class Frame {
        private final Connection connection;
        private final boolean own;
        private int depth;
        private boolean rollbackOnly;

        private Frame(Connection connection, boolean own) {
            this.connection = connection;
            this.own = own;
        }
    }

    /** points the store at a database: a file database in a folder for the start, in-memory for tests */
    public static synchronized void open(String jdbcUrl) {
        if (base != null) {
            run(() -> base.close());
        }
        base = null;
        url = jdbcUrl;
        READY.clear();
    }

    private static synchronized Connection base() {
        if (base == null) {
            base = call(() -> DriverManager.getConnection(url, "sa", ""));
        }
        return base;
    }

    private static Connection connection() {
        Deque<Frame> frames = FRAMES.get();
        return frames.isEmpty() ? base() : frames.peek().connection;
    }

    // ---- transactions: begin joins the current one; requiresNew opens its own connection ----

    public static void begin() {
        Deque<Frame> frames = FRAMES.get();
        if (frames.isEmpty()) {
            Frame frame = new Frame(base(), false);
            run(() -> frame.connection.setAutoCommit(false));
            frames.push(frame);
        }
        frames.peek().depth++;
    }

    public static void requiresNew() {
        Frame frame = new Frame(call(() -> DriverManager.getConnection(url, "sa", "")), true);
        run(() -> frame.connection.setAutoCommit(false));
        frame.depth = 1;
        FRAMES.get().push(frame);
    }

    public static void markRollback() {
        FRAMES.get().peek().rollbackOnly = true;
    }

    /** leaves one level of the current transaction; the outermost level commits or rolls back (false) */
    public static boolean end(boolean ok) {
        Deque<Frame> frames = FRAMES.get();
        Frame frame = frames.peek();
        frame.rollbackOnly |= !ok;
        if (--frame.depth > 0) {
            return true;
        }
        frames.pop();
        run(() -> {
            if (frame.rollbackOnly) {
                frame.connection.rollback();
            } else {
                frame.connection.commit();
            }
            if (frame.own) {
                frame.connection.close();
            } else {
                frame.connection.setAutoCommit(true);
            }
        });
        return !frame.rollbackOnly;
    }

    public static boolean inTransaction() {
        return !FRAMES.get().isEmpty();
    }

    // ---- tables ----

    private static void ensure(MainEntityType type) {
        if (type.getAlias() == null || !READY.add(type.getName())) {
            return;
        }
        try (Connection ddl = DriverManager.getConnection(url, "sa", ""); Statement st = ddl.createStatement()) {
            String pkType = Values.isTextPk(type) ? "VARCHAR" : "BIGINT";
            st.execute("CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (fid " + pkType + " PRIMARY KEY)");
            addColumns(st, type);
            for (DynamicObjectType entry : type.getEntries().values()) {
                st.execute("CREATE TABLE IF NOT EXISTS " + entry.getAlias() + " (fentryid BIGINT PRIMARY KEY, fid " + pkType + ")");
                addColumns(st, entry);
            }
        } catch (SQLException e) {
            READY.remove(type.getName());
            throw new IllegalStateException(e);
        }
    }

    private static void addColumns(Statement st, DynamicObjectType type) throws SQLException {
        for (DynamicProperty p : fields(type)) {
            st.execute("ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS " + column(p) + " " + sqlType(p));
        }
    }

    private static String sqlType(DynamicProperty p) {
        if (p.isMulti()) {
            return "VARCHAR";
        }
        if (p.getRefEntity() != null) {
            return Values.isTextPk(EntityMetadataCache.getDataEntityType(p.getRefEntity())) ? "VARCHAR DEFAULT ''" : "BIGINT DEFAULT 0";
        }
        switch (p.getType()) {
            case "int": return "INT DEFAULT 0";
            case "long": return "BIGINT DEFAULT 0";
            case "decimal": return "DECIMAL(28,10) DEFAULT 0";
            case "date": return "TIMESTAMP";
            case "boolean": return "CHAR(1) DEFAULT '0'";
            default: return "VARCHAR DEFAULT ''";
        }
    }

    /** the stored fields of a type: all but the pk and the entries */
    private static List<DynamicProperty> fields(DynamicObjectType type) {
        List<DynamicProperty> fields = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!"id".equals(p.getName()) && ((DynamicProperty) p).getEntryType() == null) {
                fields.add((DynamicProperty) p);
            }
        }
        return fields;
    }

    private static String column(DynamicProperty p) {
        return "f" + p.getName().toLowerCase();
    }

    public static long genId() {
        if (READY.add("standin_ids")) {
            run(() -> {
                try (Connection ddl = DriverManager.getConnection(url, "sa", ""); Statement st = ddl.createStatement()) {
                    st.execute("CREATE SEQUENCE IF NOT EXISTS standin_ids START WITH 1000000");
                }
            });
        }
        return call(() -> {
            try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR standin_ids")) {
                rs.next();
                return rs.getLong(1);
            }
        });
    }

    // ---- writing ----

    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            MainEntityType type = (MainEntityType) object.getDataEntityType();
            ensure(type);
            Object pk = Values.pkOf(type.getName(), object.getRaw("id"));
            if (pk == null || Long.valueOf(0L).equals(pk)) {
                pk = Values.isTextPk(type) ? String.valueOf(genId()) : genId();
                object.set("id", pk);
            }
            merge(type, "fid", pk, null, 0, object);
            for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
                DynamicObjectCollection rows = (DynamicObjectCollection) object.getRaw(entry.getKey());
                if (rows == null) {
                    continue;
                }
                List<Long> keep = new ArrayList<>();
                for (int i = 0; i < rows.size(); i++) {
                    Long entryId = Values.idOf(rows.get(i).getRaw("id"));
                    if (entryId == null || entryId == 0L) {
                        entryId = genId();
                        rows.get(i).set("id", entryId);
                    }
                    rows.get(i).set("seq", i + 1);
                    keep.add(entryId);
                    merge(entry.getValue(), "fentryid", entryId, pk, i + 1, rows.get(i));
                }
                String kept = keep.isEmpty() ? "" : " AND fentryid NOT IN (" + join(keep) + ")";
                execute("DELETE FROM " + entry.getValue().getAlias() + " WHERE fid = ?" + kept, pk);
            }
            object.getDataEntityState().setFromDatabase(true);
        }
    }

    private static void merge(DynamicObjectType type, String pkColumn, Object pk, Object parent, int seq, DynamicObject object) {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        columns.add(pkColumn);
        params.add(pk);
        if (parent != null) {
            columns.add("fid");
            params.add(parent);
        }
        for (DynamicProperty p : fields(type)) {
            columns.add(column(p));
            params.add("seq".equals(p.getName()) && parent != null ? seq : toDb(p, object.getRaw(p.getName())));
        }
        String marks = columns.stream().map(c -> "?").collect(Collectors.joining(","));
        execute("MERGE INTO " + type.getAlias() + " (" + String.join(",", columns) + ") KEY(" + pkColumn + ") VALUES (" + marks + ")",
                params.toArray());
    }

    private static Object toDb(DynamicProperty p, Object value) {
        // In this stub a multi-select field is one text column holding the fbasedataid values of
        // its rows joined by commas (rows with ids 7 and 9 give "7,9", none give ""), unlike the
        // platform, which keeps each selected item as a row of a separate table.
        if (p.isMulti()) {
            return value == null ? "" : ((DynamicObjectCollection) value).stream()
                    .map(r -> String.valueOf(Values.idOf(r.getRaw("fbasedataid")))).collect(Collectors.joining(","));
        }
        if (p.getRefEntity() != null) {
            Object pk = Values.pkOf(p.getRefEntity(), value);
            return pk != null ? pk : Values.isTextPk(EntityMetadataCache.getDataEntityType(p.getRefEntity())) ? "" : 0L;
        }
        if (value == null) {
            return "date".equals(p.getType()) ? null : toDb(p, Values.defaultOf(p));
        }
        switch (p.getType()) {
            case "boolean": return Values.toBoolean(value) ? "1" : "0";
            case "date": return new Timestamp(Values.toDate(value).getTime());
            default: return Values.coerce(p, value);
        }
    }

    private static Object fromDb(DynamicProperty p, Object value) {
        if (value instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
            value = d.scale() < 0 ? d.setScale(0) : d;
        }
        return value == null ? null : Values.coerce(p, value);
    }

    public static void delete(MainEntityType type, Collection<?> ids) {
        ensure(type);
        if (ids.isEmpty()) {
            return;
        }
        Object[] pks = pks(type, ids);
        for (DynamicObjectType entry : type.getEntries().values()) {
            execute("DELETE FROM " + entry.getAlias() + " WHERE fid IN (" + marks(pks) + ")", pks);
        }
        execute("DELETE FROM " + type.getAlias() + " WHERE fid IN (" + marks(pks) + ")", pks);
    }

    private static Object[] pks(MainEntityType type, Collection<?> ids) {
        return ids.stream().map(id -> Values.pkOf(type.getName(), id)).filter(pk -> pk != null).toArray();
    }

    private static String marks(Object[] params) {
        return Arrays.stream(params).map(p -> "?").collect(Collectors.joining(","));
    }

    public static int[] executeBatch(String sql, List<Object[]> params) {
        return call(() -> {
            try (PreparedStatement ps = connection().prepareStatement(sql)) {
                for (Object[] row : params) {
                    for (int i = 0; i < row.length; i++) {
                        ps.setObject(i + 1, row[i]);
                    }
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    private static int execute(String sql, Object... params) {
        return executeBatch(sql, java.util.Collections.singletonList(params))[0];
    }

    private static String join(Collection<?> ids) {
        return ids.stream().map(id -> String.valueOf(Values.idOf(id))).collect(Collectors.joining(","));
    }

    // ---- reading ----

    /** full records with their entries, in the order of the ids given; unknown ids are left out */
    public static DynamicObject[] load(Object[] ids, MainEntityType type) {
        ensure(type);
        Object[] pks = pks(type, Arrays.asList(ids));
        if (pks.length == 0) {
            return new DynamicObject[0];
        }
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (Map<String, Object> row : select("SELECT * FROM " + type.getAlias() + " WHERE fid IN (" + marks(pks) + ")", pks)) {
            DynamicObject object = read(type, row, "fid");
            objects.put(object.getPkValue(), object);
            for (String entry : type.getEntries().keySet()) {
                object.getDynamicObjectCollection(entry);
            }
        }
        for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
            String sql = "SELECT * FROM " + entry.getValue().getAlias() + " WHERE fid IN (" + marks(pks) + ") ORDER BY fid, fseq";
            for (Map<String, Object> row : select(sql, pks)) {
                DynamicObject owner = objects.get(Values.pkOf(type.getName(), row.get("fid")));
                if (owner != null) {
                    owner.getDynamicObjectCollection(entry.getKey()).add(read(entry.getValue(), row, "fentryid"));
                }
            }
        }
        return Arrays.stream(pks).map(objects::get).filter(o -> o != null).toArray(DynamicObject[]::new);
    }

    private static DynamicObject read(DynamicObjectType type, Map<String, Object> row, String pkColumn) {
        DynamicObject object = new DynamicObject(type);
        object.set("id", row.get(pkColumn));
        for (DynamicProperty p : fields(type)) {
            object.set(p.getName(), fromDb(p, row.get(column(p))));
        }
        object.getDataEntityState().setFromDatabase(true);
        return object;
    }

    private static List<Map<String, Object>> select(String sql, Object... params) {
        return call(() -> {
            try (PreparedStatement ps = connection().prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                List<Map<String, Object>> rows = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    int count = rs.getMetaData().getColumnCount();
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= count; i++) {
                            row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                        }
                        rows.add(row);
                    }
                }
                return rows;
            }
        });
    }

    /** flat rows keyed by the select items as written (alias after a space or "as"), one row per entry row selected */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Sql sql = new Sql(EntityMetadataCache.getDataEntityType(entity));
        DynamicObjectType rowType = new DynamicObjectType("PlainObject", null);
        List<String> keys = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        List<DynamicProperty> props = new ArrayList<>();
        boolean entryLevel = false;
        for (String item : selectFields.split(",")) {
            if (item.trim().isEmpty()) {
                continue;
            }
            Matcher as = AS_ALIAS.matcher(item.trim());
            String[] parts = as.matches() ? new String[]{as.group(1), as.group(2)} : item.trim().split("\\s+");
            Matcher count = COUNT_DISTINCT.matcher(parts[0]);
            Col col = count.matches() ? sql.count(count.group(1)) : sql.column(parts[0]);
            entryLevel |= col.entry;
            String key = parts.length > 1 ? parts[1] : parts[0];
            DynamicProperty p = new DynamicProperty(key, col.prop.getRefEntity() != null ? "long" : col.prop.isMulti() ? "text" : col.prop.getType(), null);
            if (!"id".equalsIgnoreCase(key)) {
                rowType.addProperty(p);
            } else {
                rowType.setPrimaryKeyType(p.getType());
            }
            keys.add(key);
            columns.add(col.sql + " c" + columns.size());
            props.add(p);
        }
        String where = sql.where(filters);
        List<String> order = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                order.add(sql.column(parts[0]).sql + (parts.length > 1 ? " " + parts[1] : ""));
            }
        }
        boolean distinct = sql.entryJoined && !entryLevel && !sql.grouped;
        String head = distinct ? "SELECT DISTINCT t0.fid pk__, " : "SELECT ";
        List<String> hidden = new ArrayList<>();
        for (int i = 0; distinct && i < order.size(); i++) {
            hidden.add(", " + order.get(i).split(" ")[0] + " o" + i);
        }
        String text = head + String.join(", ", columns) + String.join("", hidden) + " FROM " + sql.from + where
                + (order.isEmpty() ? "" : " ORDER BY " + String.join(", ", order));
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Map<String, Object> row : select(text, sql.params.toArray())) {
            DynamicObject plain = rows.addNew();
            for (int i = 0; i < keys.size(); i++) {
                plain.set(keys.get(i), fromDb(props.get(i), row.get("c" + i)));
            }
        }
        return rows;
    }

    /** the ids of the records that pass the filters */
    public static List<Object> ids(String entity, QFilter[] filters, String orderBy) {
        return query(entity, "id", filters, orderBy).stream().map(r -> r.get("id")).distinct().collect(Collectors.toList());
    }

    private static final class Col {
        private final String sql;
        private final DynamicProperty prop;
        private final boolean entry;

        private Col(String sql, DynamicProperty prop, boolean entry) {
            this.sql = sql;
            this.prop = prop;
            this.entry = entry;
        }
    }

    /** a select, filter or order path resolved to a column, joining entries and referenced forms on the way */
    private static final class Sql {
        private final MainEntityType main;
        private final StringBuilder from;
        private final Map<String, String> joins = new LinkedHashMap<>();
        private final List<Object> params = new ArrayList<>();
        private boolean entryJoined;
        private boolean grouped;

        private Sql(MainEntityType main) {
            ensure(main);
            this.main = main;
            this.from = new StringBuilder(main.getAlias()).append(" t0");
        }

        private String join(String path, String table, String on) {
            return joins.computeIfAbsent(path, p -> {
                String alias = "j" + joins.size();
                from.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias).append('.').append(on);
                return alias;
            });
        }

        private Col count(String path) {
            grouped = true;
            return new Col("COUNT(DISTINCT " + column(path).sql + ")", new DynamicProperty("count", "int", null), false);
        }

        private Col column(String path) {
            String[] seg = path.trim().split("\\.");
            if (main.getProperty(seg[0]) == null) {
                // an entry field may be named without its entry
                for (Map.Entry<String, DynamicObjectType> entry : main.getEntries().entrySet()) {
                    if (entry.getValue().getProperty(seg[0]) != null) {
                        return column(entry.getKey() + "." + path.trim());
                    }
                }
            }
            DynamicObjectType cur = main;
            String alias = "t0";
            String prefix = "";
            boolean atEntry = false;
            boolean entry = false;
            for (int i = 0; i < seg.length; i++) {
                String s = seg[i];
                boolean last = i == seg.length - 1;
                if (cur instanceof MainEntityType && ((MainEntityType) cur).getEntries().containsKey(s) && !last) {
                    cur = ((MainEntityType) cur).getEntries().get(s);
                    alias = join(prefix + s, cur.getAlias(), "fid = " + alias + ".fid");
                    entryJoined = true;
                    entry |= prefix.isEmpty();
                    atEntry = true;
                    prefix += s + ".";
                    continue;
                }
                DynamicProperty p = cur.getProperty(s);
                if (p == null) {
                    throw new IllegalArgumentException("form " + main.getName() + " has no field " + path);
                }
                if ("id".equals(p.getName())) {
                    return new Col(alias + (atEntry ? ".fentryid" : ".fid"), p, entry);
                }
                boolean idNext = i == seg.length - 2 && "id".equalsIgnoreCase(seg[i + 1]);
                if (last || p.getRefEntity() == null || p.isMulti() || idNext) {
                    return new Col(alias + "." + Store.column(p), idNext ? cur.getProperty("id") : p, entry);
                }
                MainEntityType ref = EntityMetadataCache.getDataEntityType(p.getRefEntity());
                ensure(ref);
                alias = join(prefix + s, ref.getAlias(), "fid = " + alias + "." + Store.column(p));
                cur = ref;
                atEntry = false;
                prefix += s + ".";
            }
            throw new IllegalArgumentException("not a field path: " + path);
        }

        private String where(QFilter[] filters) {
            List<String> conditions = new ArrayList<>();
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null) {
                    conditions.add(condition(filter));
                }
            }
            return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
        }

        private String condition(QFilter filter) {
            StringBuilder text = new StringBuilder("(").append(single(filter));
            for (QFilter nest : filter.getNests()) {
                text.append(" AND ").append(condition(nest));
            }
            return text.append(')').toString();
        }

        private String single(QFilter filter) {
            Col col = column(filter.getProperty());
            String cp = filter.getCP().trim().toLowerCase();
            Object value = filter.getValue();
            if ("is null".equals(cp) || value == null && "=".equals(cp)) {
                return col.sql + " IS NULL";
            }
            if ("in".equals(cp) || "not in".equals(cp)) {
                Collection<?> items = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : java.util.Collections.singletonList(value);
                if (items.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                for (Object item : items) {
                    params.add(param(col.prop, item));
                }
                return col.sql + ("in".equals(cp) ? " IN (" : " NOT IN (") + items.stream().map(i -> "?").collect(Collectors.joining(",")) + ")";
            }
            params.add(param(col.prop, value));
            return col.sql + ("!=".equals(cp) ? " <> " : " " + cp + " ") + "?";
        }

        private Object param(DynamicProperty p, Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof Date) {
                return new Timestamp(((Date) value).getTime());
            }
            if ("boolean".equals(p.getType())) {
                return Values.toBoolean(value) ? "1" : "0";
            }
            if (p.getRefEntity() != null) {
                return Values.pkOf(p.getRefEntity(), value);
            }
            boolean number = "long".equals(p.getType()) || "int".equals(p.getType());
            return number && value.toString().trim().matches("-?\\d+") || value instanceof DynamicObject ? Values.idOf(value)
                    : value instanceof Character ? value.toString() : value;
        }
    }

    // ---- plumbing ----

    interface SqlCall<T> {
        T call() throws Exception;
    }

    interface SqlRun {
        void run() throws Exception;
    }

    private static <T> T call(SqlCall<T> body) {
        try {
            return body.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void run(SqlRun body) {
        call(() -> {
            body.run();
            return null;
        });
    }
}
