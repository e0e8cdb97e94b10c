/*
 * Maps knowledge repository type ids to display names: qa for document question answering and
 * kd_code_gen for code generation.
 */
package kd.ai.gai.core.enuz;

public enum RepoTypeEnum {

    QA("qa", "文档问答"),
    KD_CODE_GEN("kd_code_gen", "代码生成");

    private final String id;
    private final String name;

    RepoTypeEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The match on id is exact and case-sensitive, and an unknown or null id yields null.
     */
    public static RepoTypeEnum fromId(String id) {
        for (RepoTypeEnum e : RepoTypeEnum.values()) {
            if (e.getId().equals(id)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Passes that null through for an unknown type.
     */
    public static String getName(String type) {
        RepoTypeEnum repoType = fromId(type);
        if (repoType != null) {
            return repoType.getName();
        } else {
            return null;
        }
    }

}
