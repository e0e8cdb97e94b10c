package kd.ai.gai.core.enuz.agent;

/**
 * @Description 自定义消息贴
 **/
public enum GaiTagEnum {

    //文生图
    gaiimg,
    //网络图
    gaiimgurl,
    //文件
    gaifile,
    //URL
    gaiurl,
    //iframe内联插件
    gaiiframe,
    //知识库文档
    gairepodoc,
    //单据
    gaiform,
    //命令转换标签
    gaitag,
    //消息配置
    gaimsgconfig,

}
