/*
 * Describes one agent for transfer. It carries identity, display data, model and style as strings,
 * a memory count, an enable marker, and lists of questions, repositories, tools, prompts and
 * processes, plus who last changed it and when. Fields are set and read through plain accessors
 * with no checks, and the lists are stored by reference. Because the class implements
 * Serializable, Java serialization of an instance needs every referenced list and element type to
 * be serializable as well.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

public class Agent implements Serializable {
    private Long agentId;
    private Long assistantId;
    private String number;
    private String name;
    private String description;
    private String picture;
    private String bgColor;
    private String agentName;
    private String version;
    private String prologue;
    private String llm;
    private String llmNumber;
    private String llmStyle;
    private String roleMode;
    private String type;
    /**
     * Starts at 0 so getRememberCount can unbox it before any setter runs.
     */
    private Integer rememberCount = 0;
    private String roleDescTag;
    private String enable;
    private List<Question> questionList;
    private List<Repo> repoList;
    private List<Tool> toolList;
    /**
     * No Prompt type is imported, so this resolves to a Prompt in this package, not
     * kd.ai.gai.core.domain.dto.Prompt.
     */
    private List<Prompt> promptList;
    private List<Process> processList;
    /*
     * 更新人
     */
    private String modifierName;
    /*
     * 更新时间
     */
    private String modifyTime;

    /**
     * Overloaded with setAssistantId(long): a boxed Long argument, including a null literal,
     * selects this version and a primitive selects the other; both write the same field.
     */
    public void setAssistantId(Long assistantId) {
        this.assistantId = assistantId;
    }

    /**
     * Overloaded with setRememberCount(int); both store into the Integer field that
     * getRememberCount unboxes, so the value given must not be null.
     */
    public void setRememberCount(Integer rememberCount) {
        this.rememberCount = rememberCount;
    }

	public void setAssistantId(long assistantId) {
		this.assistantId = assistantId;
	}
	/**
	 * Unboxes the stored Long, so the id must have been set to a non-null value before this is
	 * called.
	 */
	public long getAssistantId() {
		return assistantId;
	}

	public void setNumber(String number) {this.number = number;}
	public String getNumber() {return number;}

	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}

	public void setAgentName(String agentName) {this.agentName = agentName;}
	public String getAgentName() {return agentName;}

	public void setVersion(String version) {this.version = version;}
	public String getVersion() {return version;}

	public void setPrologue(String prologue) {
		this.prologue = prologue;
	}

	public String getPrologue() {
		return prologue;
	}

	public void setLlm(String llm) {this.llm = llm;}
	public String getLlm() {return llm;}

	public void setLlmStyle(String llmStyle) {
		this.llmStyle = llmStyle;
	}
	public String getLlmStyle() {
		return llmStyle;
	}

	public void setType(String type) {this.type = type;}
	public String getType() {return type;}



	public void setRememberCount(int rememberCount) {
		this.rememberCount = rememberCount;
	}
	public int getRememberCount() {
		return rememberCount;
	}


	public void setRoleDescTag(String roleDescTag) {this.roleDescTag = roleDescTag;}
	public String getRoleDescTag() {return roleDescTag;}

	public void setEnable(String enable) {
        this.enable = enable;
    }
	public String getEnable() {
        return enable;
    }

	public void setQuestionList(List<Question> questionList) {this.questionList = questionList;}
	public List<Question> getQuestionList() {
		return questionList;
	}

	public void setRepoList(List<Repo> repoList) {this.repoList = repoList;}
	public List<Repo> getRepoList() {
		return repoList;
	}

	public void setToolList(List<Tool> toolList) {this.toolList = toolList;}
	public List<Tool> getToolList() {
		return toolList;
	}

	public void setPromptList(List<Prompt> promptList) {this.promptList = promptList;}
	public List<Prompt> getPromptList() {
		return promptList;
	}

	public void setProcessList(List<Process> processList) {this.processList = processList;}
	public List<Process> getProcessList() {
		return processList;
	}
	public String getBgColor() {
		return bgColor;
	}
	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}
	public String getModifierName() {
		return modifierName;
	}
	public void setModifierName(String modifierName) {
		this.modifierName = modifierName;
	}
	/**
	 * Kept as a string, so no date format is enforced here.
	 */
	public String getModifyTime() {
		return modifyTime;
	}
	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

	/**
	 * agentId is a separate field from assistantId, and its boxed accessors may return null.
	 */
	public Long getAgentId() {
		return agentId;
	}

	public void setAgentId(Long agentId) {
		this.agentId = agentId;
	}

	public String getRoleMode() {
		return roleMode;
	}

	public void setRoleMode(String roleMode) {
		this.roleMode = roleMode;
	}

	public String getLlmNumber() {
		return llmNumber;
	}

	public void setLlmNumber(String llmNumber) {
		this.llmNumber = llmNumber;
	}
}
