// Stand-in for the host platform: an app's runtime info.
package kd.bos.entity;

public class AppInfo {

    private final String homeId;

    public AppInfo(String homeId) {
        this.homeId = homeId;
    }

    public String getHomeId() {
        return homeId;
    }
}
