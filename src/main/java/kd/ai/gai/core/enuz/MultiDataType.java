package kd.ai.gai.core.enuz;

/**
 * <p>
 * 前端multidata下提供的传参
 * </p>
 *
 */
public enum MultiDataType {
    /**
     * These names match MessageType's short codes text, url, pic and iframe.
     */
    text,
    url,
    pic,
    iframe;
}
