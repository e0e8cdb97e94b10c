/*
 * Action node that runs a Java plugin, identified by its plugin entity id.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 执行Java插件。
 */

public class JavaPluginAction extends Action {
    /**
     * 插件实体id
     */
    private long actionId;

    public long getActionId() {
        return actionId;
    }

    public void setActionId(long actionId) {
        this.actionId = actionId;
    }
}
