/*
 * Renaming a constant changes the role value that is sent.
 */
package kd.ai.gai.core.enuz;

/**
 * 对话消息的角色。常量名即请求中的取值。
 */
public enum LlmRole {
    user,
    assistant,
    system
}
