/*
 * Empty response type with no fields or behavior.
 */
package kd.ai.gai.core.agent.tool.model;

public class CosmicAccessTokenResponse {


}
