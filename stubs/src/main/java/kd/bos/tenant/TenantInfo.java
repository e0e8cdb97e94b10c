// Stand-in for the host platform: the tenant of a request.
package kd.bos.tenant;

public class TenantInfo {

    private String id;
    private String name;
    private String instanceNumber;
    private boolean joinImprovement;

    public TenantInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInstanceNumber() {
        return instanceNumber;
    }

    public void setInstanceNumber(String instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    public boolean isJoinImprovement() {
        return joinImprovement;
    }

    public void setJoinImprovement(boolean joinImprovement) {
        this.joinImprovement = joinImprovement;
    }
}
