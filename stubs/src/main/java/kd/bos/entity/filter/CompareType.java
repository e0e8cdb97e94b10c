// Stand-in for the host platform: a compare operator with its display name.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CompareType {

    private final String id;
    private final LocaleString name;

    public CompareType(String id, String name) {
        this.id = id;
        this.name = new LocaleString(name);
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }
}
