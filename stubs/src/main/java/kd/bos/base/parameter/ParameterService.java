// Stand-in for the host platform: system parameters; the classic portal is in use.
package kd.bos.base.parameter;

public class ParameterService {

    public static boolean isSupportNewPortal() {
        return false;
    }
}
