// Stand-in for the host platform: a reference to a tree-shaped group entity (rows carry a longnumber).
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {

    public GroupProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
