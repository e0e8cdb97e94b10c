// Stand-in for the host platform: the type of a main entity (its app is the prefix of its name, "gai_log" -> "gai").
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name, String tableName) {
        super(name, tableName, "fid", null);
    }

    public String getAppId() {
        return getBizAppNumber();
    }

    public String getBizAppNumber() {
        String name = getName();
        int i = name.indexOf('_');
        return i > 0 ? name.substring(0, i) : name;
    }
}
