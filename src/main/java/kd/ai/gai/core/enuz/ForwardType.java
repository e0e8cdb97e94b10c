package kd.ai.gai.core.enuz;

public enum ForwardType {
    /**
     * Declaration order fixes the ordinal values.
     */
    javaAction,        //java 类
    startProcess;   //执行流程引擎
}
