/*
 * Gathers the state handed to the assistant UI when it starts: display switches, selected and
 * started process ids and numbers, session ids, the general assistant's id, name, introduction,
 * opening speech and avatar, the current chat user, and selection-control data. Most constructors
 * query services while running. They read the new-portal flag from ParameterService and the user
 * from ChatService, and they load the default assistant through initGeneralAssistant, so building
 * one needs those services available. toString turns the whole object into JSON with fastjson, and
 * getId prefers a non-empty chatSessionId over any id set directly.
 */
package kd.ai.gai.core.domain.dto;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.ChatUser;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.base.parameter.ParameterService;
import kd.bos.util.StringUtils;

public class GaiInitConfig implements Serializable {

	private Boolean showIcon;
	
	private Boolean switchSide;

	/**
	 * 锁定侧边栏
	 */
	private Boolean lockSide;
	/**
	 * 选中的流程编号
	 */
	private String selectedProcessNumber;
	/**
	 * 启动流程编号
	 */
	private String startProcessNumber;
	/**
	 * 选中的流程id
	 */
	private String selectedProcessId;
	/**
	 * 启动流程id
	 */
	private String startProcessId;

	private Map<String, String> startParams;
	/**
	 * 聊天会话id
	 */
	private String chatSessionId;
	/**
	 * 会话id
	 */
	private String id;
	
	/**
	 * The constructors that take a slideEnv turn null into SLIDEENV.MAIN; the no-argument and
	 * chatSessionId-only constructors leave it null.
	 */
	private SLIDEENV slideEnv;

	private Boolean newPortal;
	/**
	 * 助手id，指通用助手
	 */
	private String assistantId;
	/**
	 * 助手名称，指通用助手
	 */
	private String assistantName;
	/**
	 * 助手介绍，指通用助手
	 */
	private String introduce;
	/**
	 * 开场白，指通用助手
	 */
	private String openingSpeech;
	/**
	 * 助手头像
	 */
	private String avatar;
	/**
	 * 是否允许个人信息授权
	 */
	private boolean userAgree;
	/**
	 * 当前激活的控件id
	 */
	protected String activeControlId;
	/**
	 * 选单单据信息体
	 */
	private JSONArray selectionControls;
	/**
	 * aigc卡片切页导航
	 */
	private String tabChangeTo;
	/**
	 * 用户信息
	 */
	private ChatUser chatUser;
	
	public GaiInitConfig() {
		// Unlike the other constructors, this one leaves chatSessionId, the display switches and
		// slideEnv null.
		this.newPortal = ParameterService.isSupportNewPortal();
        this.chatUser = ChatService.getChatUser();
		initGeneralAssistant();
	}
	
	public GaiInitConfig(Boolean showIcon,  Boolean switchSide,
			Boolean lockSide, SLIDEENV slideEnv, String chatSessionId) {
		this.showIcon = showIcon;
		this.switchSide = switchSide;
		// A null slideEnv becomes SLIDEENV.MAIN, so for objects built here getSlideEnv returns
		// null only after a later setSlideEnv(null).
		this.slideEnv = slideEnv == null ? SLIDEENV.MAIN : slideEnv ;
		this.chatSessionId = chatSessionId;
		this.lockSide = lockSide;
		this.newPortal = ParameterService.isSupportNewPortal();
        this.chatUser = ChatService.getChatUser();
		initGeneralAssistant();
	}

	/**
	 * 初始化通用助手，用于显示助手信息
	 */
	private void initGeneralAssistant() {
		// The assistant is used without a null check, so a null result throws
		// NullPointerException. Its values are copied once, and later changes to the assistant are
		// not seen here.
		Assistant assistant = AssistantService.getAssistantWithDefault();
		// The numeric assistant id is kept as a string, converted through StrUtils.longAsString.
		this.assistantId = StrUtils.longAsString(assistant.getId());
		this.assistantName = assistant.getName();
		this.introduce = assistant.getIntroduce();
		this.openingSpeech = assistant.getOpeningSpeech();
		String picture = assistant.getPicture();
		// avatar stays null when the assistant has no picture; otherwise AgentService turns the
		// picture value into a web URL.
		if (StringUtils.isNotEmpty(picture)) {
			String avatar = AgentService.assemblyPictureWebUrl(picture);
			this.avatar = avatar;
		}
	}

	/**
	 * Unlike the other constructors that call services, this one loads neither the chat user nor
	 * the general assistant, so chatUser, assistantId, assistantName, introduce, openingSpeech and
	 * avatar stay null unless set later.
	 */
	public GaiInitConfig(Boolean showIcon, Boolean switchSide, Boolean lockSide, SLIDEENV slideEnv, String chatSessionId, String activeIdString, JSONArray selectionControls) {
		this.showIcon = showIcon;
		this.switchSide = switchSide;
		this.slideEnv = slideEnv == null ? SLIDEENV.MAIN : slideEnv ;
		this.chatSessionId = chatSessionId;
		this.lockSide = lockSide;
		this.newPortal = ParameterService.isSupportNewPortal();
		this.activeControlId = activeIdString;
		this.selectionControls = selectionControls;
	}

	public GaiInitConfig(String chatSessionId) {
		this.chatSessionId = chatSessionId;
		// Sets switchSide to null, which is also its default; showIcon, lockSide and slideEnv are
		// likewise left null.
		this.switchSide = null;
		this.newPortal = ParameterService.isSupportNewPortal();
        this.chatUser = ChatService.getChatUser();
		initGeneralAssistant();
	}

	public String getStartProcessId() {
		return startProcessId;
	}

	public void setStartProcessId(String startProcessId) {
		this.startProcessId = startProcessId;
	}

	public Boolean getLockSide() {
		return lockSide;
	}

	public String getTabChangeTo() {
		return tabChangeTo;
	}

	public void setTabChangeTo(String tabChangeTo) {
		this.tabChangeTo = tabChangeTo;
	}

	public void setLockSide(Boolean lockSide) {
		this.lockSide = lockSide;
	}

	public Boolean getShowIcon() {
		return showIcon;
	}

	public String getActiveControlId() {
		return activeControlId;
	}

	public void setActiveControlId(String activeControlId) {
		this.activeControlId = activeControlId;
	}

	public JSONArray getSelectionControls() {
		return selectionControls;
	}

	public void setSelectionControls(JSONArray selectionControls) {
		this.selectionControls = selectionControls;
	}

	public void setShowIcon(Boolean showIcon) {
		this.showIcon = showIcon;
	}

	public String getSelectedProcessNumber() {
		return selectedProcessNumber;
	}

	public void setSelectedProcessNumber(String selectedProcessNumber) {
		this.selectedProcessNumber = selectedProcessNumber;
	}

	public String getStartProcessNumber() {
		return startProcessNumber;
	}

	public void setStartProcessNumber(String startProcessNumber) {
		this.startProcessNumber = startProcessNumber;
	}

	public Boolean getSwitchSide() {
		return switchSide;
	}

	public void setSwitchSide(Boolean switchSide) {
		this.switchSide = switchSide;
	}

	public String getSelectedProcessId() {
		return selectedProcessId;
	}

	public void setSelectedProcessId(String selectedProcessId) {
		this.selectedProcessId = selectedProcessId;
	}

	public SLIDEENV getSlideEnv() {
		return slideEnv;
	}

	public void setSlideEnv(SLIDEENV slideEnv) {
		this.slideEnv = slideEnv;
	}

	@Override
	public String toString() {
		// fastjson serializes through the getters, so the JSON holds id as computed by getId, and
		// calling toString can overwrite the stored id with chatSessionId as a side effect.
		return JSONObject.toJSONString(this);
	}

	public String getChatSessionId() {
		return chatSessionId;
	}

	public void setChatSessionId(String chatSessionId) {
		this.chatSessionId = chatSessionId;
	}

	public Map<String, String> getStartParams() {
		return startParams;
	}

	public void setStartParams(Map<String, String> startParams) {
		this.startParams = startParams;
	}

	public Boolean getNewPortal() {
        return newPortal;
    }

	public void setNewPortal(Boolean newPortal) {
        this.newPortal = newPortal;
    }

    public String getAssistantName() {
		return assistantName;
	}

	public void setAssistantName(String assistantName) {
		this.assistantName = assistantName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public boolean isUserAgree() {
		return userAgree;
	}

	public void setUserAgree(boolean userAgree) {
		this.userAgree = userAgree;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public String getOpeningSpeech() {
		return openingSpeech;
	}

	public void setOpeningSpeech(String openingSpeech) {
		this.openingSpeech = openingSpeech;
	}

	public ChatUser getChatUser() {
		return chatUser;
	}

	public void setChatUser(ChatUser chatUser) {
		this.chatUser = chatUser;
	}

	public String getAssistantId() {
		return assistantId;
	}

	public void setAssistantId(String assistantId) {
		this.assistantId = assistantId;
	}

	/**
	 * chatSessionId非空时，id取chatSessionId
	 */
	public String getId() {
		// Each call copies a non-empty chatSessionId into id, so a value from setId is replaced on
		// the next read. With id "a" and chatSessionId "s", getId stores and returns "s". A null
		// or empty chatSessionId leaves id as it was.
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(getChatSessionId())) {
			this.id = getChatSessionId();
		}
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
