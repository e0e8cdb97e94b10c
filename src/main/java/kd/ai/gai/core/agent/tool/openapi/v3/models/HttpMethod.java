/*
 * HTTP methods; OpenAPIUtils parses only GET, POST, PUT and DELETE.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

public enum HttpMethod {
    POST, GET, PUT, PATCH, DELETE, HEAD, OPTIONS, TRACE;

}
