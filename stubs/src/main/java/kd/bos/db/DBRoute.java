// Stand-in for the platform's kd.bos.db.DBRoute: a database route; every route leads to the one store here.
package kd.bos.db;

public class DBRoute {

    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }
}
