package kd.ai.gai.core.enuz;

/**
 * @description: 此处是我们的预留扩展点，扩展操作时在这里添加对应的枚举，并导入到业务流程扩充对应的实例中。
 */
public enum GaiBizOperationEnum {
    // 这里加入扩展操作的枚举。
    ;

}
