/*
 * Empty base type for the authentication settings that APIParam carries.
 */
package kd.ai.gai.core.agent.tool.model;

public class AuthConfig {


}
