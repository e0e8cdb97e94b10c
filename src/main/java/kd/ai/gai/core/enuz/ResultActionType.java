package kd.ai.gai.core.enuz;

/**
 * 后端发给前端的消息类型枚举
 */
public enum ResultActionType
{

    /**
     * 初始化
     */
    initial,
    /**
     * 流程列表
     */
    processList,
    /**
     * 聊天类型消息
     */
    chat,
    /**
     * 打开工作流
     */
    openWorkFlow,
    /**
     * 一条消息里面有多个段，每段的输出主体可能不一样
     */
    multiMsg,
    /**
     * 产生错误
     */
    error,
    /**
     * 假装成功，如聊天消息就不需要特别回复ok了
     */
    fakeOk,
    /**
     * 成功
     */
    ok,
    /**
     * stream消息流开始
     */
    streamStart,
    /**
     * stream消息流结束
     */
    streamDone,
    /**
     * 需要确认的卡片
     */
    confirmCard,
    /**
     * 转发到某个窗口
     */
    forward,
    /**
     * 把某个支持信息注入到prompt上下文中去
     */
    injectInfo,
    /**
     * 根据ChatItem的ID取得Chat的更新
     */
    getChatInfo,
    /**
     * 节点进入等待状态
     */
    waiting,
    /**
     * 完成所有等待事项
     */
    waitingDone,
    /**
     * 通知前端滚动到最下面
     */
    chatBottom,
    /**
     * 改变配置
     */
    changeConfig,
    /**
     * 要求用户在候选项里选择process
     */
    selectProcess,
    /**
     * 返回用户确认
     */
    userAgree,
    /**
     * 保存文件的结果
     */
    saveFileResult,
    /**
     * 开启新对话
     */
    newChat,
    /**
     * 请求左侧对话列表
     */
    getChatInfoList,
    /**
     * 请求chat item列表
     */
    getChatItemList,
    /**
     * 用户自己的回复
     */
    userChat,
    /**
     * 运行步骤时回复对话信息
     */
    runStepChat,
    /**
     * 初始化代理的对话框
     */
    initAgentPlayground,
    /**
     * 获取代理的列表
     */
    getAgentList,
    /**
     * 重命名对话框
     */
    renameChat,
    /**
     * 删除对话框
     */
    deleteChat,
    /**
     * 保存消息反馈
     */
    saveMsgFeedback,
    /**
     * 日志链路
     */
    queryTraceLogs,
    /**
     * 智能体的配置
     */
    agentEdit,

    /**
     * 识别技能时候的问答
     */
    identifySkill,

    /**
     * 保存技能列表
     */
    preSaveSkillList;

}
