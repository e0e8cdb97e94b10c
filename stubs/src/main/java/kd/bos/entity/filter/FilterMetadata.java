// Stand-in for the host platform: filter metadata (the compare operators).
package kd.bos.entity.filter;

public class FilterMetadata {

    private static final FilterMetadata INSTANCE = new FilterMetadata();

    public static FilterMetadata get() {
        return INSTANCE;
    }

    public CompareType getCompareTypeByCompareTypeId(String id) {
        for (CompareTypeEnum e : CompareTypeEnum.values()) {
            if (e.getId().equals(id)) {
                return new CompareType(e.getName());
            }
        }
        return null;
    }
}
