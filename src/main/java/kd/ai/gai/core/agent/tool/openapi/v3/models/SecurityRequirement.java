/*
 * Ordered map from security scheme name to its scopes; OpenAPIUtils parses the document-level
 * security array into it.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.util.LinkedHashMap;
import java.util.List;

public class SecurityRequirement extends LinkedHashMap<String, List<String>> {


}
