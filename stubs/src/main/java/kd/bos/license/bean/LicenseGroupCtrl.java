// Stand-in for the host platform: the licence groups bound to a business object; none here.
package kd.bos.license.bean;

import java.util.Collections;
import java.util.Set;

public class LicenseGroupCtrl {

    public Set<Long> getCurVersionGroups() {
        return Collections.emptySet();
    }
}
