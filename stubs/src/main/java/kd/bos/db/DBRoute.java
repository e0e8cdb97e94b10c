// Stand-in for the host platform: a database route (all routes reach the one H2 database).
package kd.bos.db;

public class DBRoute {

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
