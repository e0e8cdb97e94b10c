/*
 * Authentication config for calls that need none; it adds nothing to AuthConfig.
 */
package kd.ai.gai.core.agent.tool.model;

public class NoAuthConfig extends AuthConfig {


}
