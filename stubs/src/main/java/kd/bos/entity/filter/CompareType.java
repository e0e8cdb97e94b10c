// Stand-in for the host platform: the display name of a compare operator.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CompareType {

    private final LocaleString name;

    public CompareType(String name) {
        this.name = new LocaleString(name);
    }

    public LocaleString getName() {
        return name;
    }
}
