/*
 * Serializable value naming a knowledge repository by id, number and name, created empty for
 * setters or in one step by the three-argument constructor.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;

public class RepoDataInfo implements Serializable {

	/**
	 * Java serialization compares this value on read; changing it makes previously serialized
	 * instances fail to deserialize.
	 */
	private static final long serialVersionUID = 312809624940862393L;
	/**
	 * 知识仓库Id
	 */
	private long repoId;

	/**
	 * 知识仓库编码
	 */
	private String repoNumber;
	
	private String repoName;

	public RepoDataInfo() {
		
	}
	public RepoDataInfo(long repoId, String repoNumber, String repoName) {
		super();
		this.repoId = repoId;
		this.repoNumber = repoNumber;
		this.repoName = repoName;
	}
	public long getRepoId() {
		return repoId;
	}

	public void setRepoId(long repoId) {
		this.repoId = repoId;
	}

	public String getRepoNumber() {
		return repoNumber;
	}

	public void setRepoNumber(String repoNumber) {
		this.repoNumber = repoNumber;
	}

	public String getRepoName() {
		return repoName;
	}

	public void setRepoName(String repoName) {
		this.repoName = repoName;
	}

}
