/*
 * Holds one prompt definition as a mutable bean. It carries identity and ownership (id, name,
 * number, useorg), the prompt text with its input and output variable lists, and the model choice
 * as LLM and LlmStyle enums plus a service number. It also carries repository and chunk id lists,
 * a creation time and an encryption flag. Every getter returns the field as stored and every
 * setter assigns it directly with no validation, so the lists and the Date are shared with whoever
 * passed them in. No call order is required; an instance from either constructor starts with null
 * references, zero counts and false flags.
 */
package kd.ai.gai.core.domain.dto;

import java.util.Date;
import java.util.List;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;

public class Prompt {
    private long id;
	private String name;
	private String number;
	private String useorg;//使用组织
	private String desc;

	/**
	 * Stays 0 until set; the class places no bound on it, so a negative value is kept as given.
	 */
	private int remembercount;//上下文记忆条数

    /**
     * This flag and the five after it are independent booleans; no setter clears another, so any
     * mix, including none or all six, can be stored.
     */
    private boolean currency; //通用
    private boolean dev_assistant; //开发助手
    private boolean business_assistant;//业务助手
    private boolean creativity;//创造性
    private boolean balance;//平衡
    private boolean precision;//精确

	private String serviceNumber;
	private LLM llm;
	private LlmStyle llmStyle;

    private List<Long> repoIds;
    private Date createTime;
    /**
     * Exposed as isEncrypt/setEncrypt, so under JavaBean naming the property is encrypt rather
     * than isEncrypt.
     */
    private boolean isEncrypt;
    private String prompt;
    private List<PromptInVar> promptInVarList;
    private List<PromptOutVar> promptOutVarList;

    private List<Long> chunkIdList;

    /**
     * Sets only the id; every other field keeps its default, as with the no-argument constructor.
     */
    public Prompt(long id){
        this.id = id;
    }

    public Prompt() {}

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<Long> getRepoIds() {
        return repoIds;
    }

    public void setRepoIds(List<Long> repoIds) {
        this.repoIds = repoIds;
    }

    public void setPromptInVarList(List<PromptInVar> promptInVarList) {
        this.promptInVarList = promptInVarList;
    }

    public List<PromptInVar> getPromptInVarList() {
        return promptInVarList;
    }

	public List<PromptOutVar> getPromptOutVarList() {
		return promptOutVarList;
	}

	public void setPromptOutVarList(List<PromptOutVar> promptOutVarList) {
		this.promptOutVarList = promptOutVarList;
	}

	public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getNumber() {
        return number;
    }
    public void setNumber(String number) {
        this.number = number;
    }

    public String getUseorg() {
		return useorg;
	}

	public void setUseorg(String useorg) {
		this.useorg = useorg;
	}

	public LlmStyle getLlmStyle() {
		return llmStyle;
	}

	public void setLlmStyle(LlmStyle llmStyle) {
		this.llmStyle = llmStyle;
	}

	public String getDesc() {
        return desc;
    }
    /**
     * The parameter name differs from the field, but the value lands in desc and is read back by
     * getDesc.
     */
    public void setDesc(String description) {
        this.desc = description;
    }

    public boolean isCurrency() {
        return currency;
    }

    public void setCurrency(boolean currency) {
        this.currency = currency;
    }

    /**
     * The accessor names keep the field's underscore, so bean-style introspection sees the
     * property as dev_assistant.
     */
    public boolean isDev_assistant() {
        return dev_assistant;
    }

    public void setDev_assistant(boolean dev_assistant) {
        this.dev_assistant = dev_assistant;
    }

    public boolean isBusiness_assistant() {
        return business_assistant;
    }

    public void setBusiness_assistant(boolean business_assistant) {
        this.business_assistant = business_assistant;
    }

    public boolean isCreativity() {
        return creativity;
    }

    public void setCreativity(boolean creativity) {
        this.creativity = creativity;
    }

    public boolean isBalance() {
        return balance;
    }

    public void setBalance(boolean balance) {
        this.balance = balance;
    }

    public boolean isPrecision() {
        return precision;
    }

    public void setPrecision(boolean precision) {
        this.precision = precision;
    }
    public String getServiceNumber() {
        return serviceNumber;
    }
    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }
    public LLM getLlm() {
        return llm;
    }
    public void setLlm(LLM llm) {
        this.llm = llm;
    }
    public String getPrompt() {
        return prompt;
    }
    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }
    public int getRemembercount() {
        return remembercount;
    }
    public void setRemembercount(int remembercount) {
        this.remembercount = remembercount;
    }
    public List<Long> getChunkIdList() {
        return chunkIdList;
    }
    public void setChunkIdList(List<Long> chunkIdList) {
        this.chunkIdList = chunkIdList;
    }

    public Date getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	public boolean isEncrypt() {
		return isEncrypt;
	}
	public void setEncrypt(boolean isEncrypt) {
		this.isEncrypt = isEncrypt;
	}
}
