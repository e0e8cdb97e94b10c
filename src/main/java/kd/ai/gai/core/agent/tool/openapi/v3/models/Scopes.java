/*
 * Insertion-ordered map from string to string with no added behavior.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.util.LinkedHashMap;

public class Scopes extends LinkedHashMap<String, String> {


}
