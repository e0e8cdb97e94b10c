// Stand-in for the host platform: org units.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    public static final long ROOT_ORG_ID = 100000L;

    public static long getRootOrgId() {
        return ROOT_ORG_ID;
    }
}
