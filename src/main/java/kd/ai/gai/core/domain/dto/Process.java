/*
 * Holds one process definition that is filled only through the constructor, since the class has no
 * setters. The flow stays in its encoded form here, and blgs keeps its raw comma-separated text.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 流程（gai_process）的定义。flow 是 Base64 编码的流程图。
 */
public class Process {

    private long id;

    private String number;

    private String name;

    // 使用组织id
    private long useorg;

    private String desc;

    private String serviceDesc;

    /**
     * Stays Base64-encoded; readers must decode it before parsing the graph.
     */
    private String flow;

    // 业务分组id，逗号分隔
    private String blgs;

    /**
     * Arguments are positional and several share type String, so callers must keep this exact
     * order: useorg and desc sit between name and serviceDesc.
     */
    public Process(long id, String number, String name, long useorg, String desc, String serviceDesc, String flow,
            String blgs) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.useorg = useorg;
        this.desc = desc;
        this.serviceDesc = serviceDesc;
        this.flow = flow;
        this.blgs = blgs;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getServiceDesc() {
        return serviceDesc;
    }

    public String getFlow() {
        return flow;
    }

    public String getBlgs() {
        return blgs;
    }
}
