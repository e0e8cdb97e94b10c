/*
 * Names the operations the local AI runtime can be asked to perform.
 */
package kd.ai.gai.core.enuz;

/**
 * 本地运行时AI需要执行操作的枚举类
 *
 */
public enum GAI_OPERATE {
    OCR                   // OCR识别
    ,OPEN_COSMIC_OBJECT   // 打开云星空单据详情页
    ,CHUNK                // 文档切片算法
    ,UPLOAD_FILE
    ,EMBEDDING
    ,EMBEDDING_SEARCH
}
