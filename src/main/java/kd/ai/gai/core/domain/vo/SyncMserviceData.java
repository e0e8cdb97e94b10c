/*
 * Mutable pair of a task id and an llmValue string, created empty and filled by setters or set in
 * one step by the two-argument constructor.
 */
package kd.ai.gai.core.domain.vo;

public class SyncMserviceData {

	private String taskId;

	private String llmValue;

	public SyncMserviceData() {
	}

	public SyncMserviceData(String taskId, String llmValue) {
		this.taskId = taskId;
		this.llmValue = llmValue;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getLlmValue() {
		return llmValue;
	}

	public void setLlmValue(String llmValue) {
		this.llmValue = llmValue;
	}

}
