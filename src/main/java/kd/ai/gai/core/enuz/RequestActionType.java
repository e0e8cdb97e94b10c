package kd.ai.gai.core.enuz;

/**
 * 前端发给后端的动作类型枚举
 */

public enum RequestActionType
{
    /**
     * 初始化
     */
    initial,
    /**
     * 需要后端取到流程
     */
    getProcessList,
    /**
     * 请求skill列表
     */
    getSkillList,
    /**
     * 聊天类型消息
     */
    chat,
    /**
     * 打开工作流
     */
    openWorkFlow,

    /**
     * PlayGround模式下的聊天
     */
    playgroundChat,
    /**
     * 根据ChatItem的ID取得Chat的更新
     */
    getChatInfo,
    /**
     * 中止某个chat的消息流
     */
    stopStream,
    /**
     * 请求新对话
     */
    newChat,
    /**
     * 转发到某个窗口
     */
    forward,
    /**
     * 打开某个单据
     */
    showBillForm,
    /**
     * 改变状态(开始/完成)
     */
    statusChanged,
    /**
     * 显示协议界面
     */
    showAgreement,
    /**
     * 显示租户协议界面
     */
    showTenantAgreement,
    /**
     * 显示关于cosmic界面
     */
    showAboutCosmic,
    /**
     * 保存文件
     */
    saveFile,
    /**
     * 请求左侧对话列表
     */
    getChatInfoList,
    /**
     * 请求chat item列表
     */
    getChatItemList,
    /**
     * 获取代理列表
     */
    getAgentList,
    /**
     * 重命名对话
     */
    renameChat,
    /**
     * 删除对话
     */
    deleteChat,
    /**
     * 保存消息反馈
     */
    saveMsgFeedback,
    /**
     * 初始化代理对话
     */
    initAgentPlayground,
    /**
     * 查询链路日志
     */
    queryTraceLogs,
    /**
     * 中止智能体的消息流
     */
    agentCancel,
    /**
     * 打开表单
     */
    showForm,
    /**
     * 显示提示消息
     */
    showNotification,
    /**
     * 添加代理
     */
    doAddAgent,
    /**
     * 添加流程
     */
    doAddProcess,

    /**
     * 保存技能预判
     */
    preSaveSkillList,

    /**
     * 保存技能
     */
    doSaveSkillList,

    /**
     * 取消保存技能
     */
    doNotSaveSkillList,

    /**
     * 获取temp技能id
     */
    getTempSkillList,

    /**
     * 保存temp技能id
     */
    saveTempSkillList,

    /**
     * No lenient lookup is defined here, so resolving a name goes through Enum.valueOf, which is
     * case-sensitive and throws IllegalArgumentException for an unknown name. Renaming a constant
     * therefore changes the name it resolves from. New constants go before this semicolon.
     */
    ;

}
