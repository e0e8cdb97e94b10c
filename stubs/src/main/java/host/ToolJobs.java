// Stand-in for the host platform: the start's commands for ...
package host;

import java.util.Map;

public class ToolJobs {

    static void register(Map<String, GaiHost.Job> jobs) {
    }
}
