package kd.ai.gai.core.enuz;

/**
 * <p>
 * FlowRequest 中 action的 类型
 * </p>
 *
 */
public enum FlowRequestActionType {
    /**
     * Declaration order fixes the ordinal values. Add new values at the end if ordinals are ever
     * stored.
     */
    init,      //初始化
    editFlow,  //编辑flow
    newNode ,   //新建节点
    delNode,    //删除节点
    editNode,   //编辑节点
    saveFlow,   //保存flow
    exitFlow
    ;
}
