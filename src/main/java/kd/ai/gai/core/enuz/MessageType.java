/*
 * Lists message content kinds, each with a short code returned by getValue and a label returned by
 * getText. Every constant uses the two-argument constructor, so text is set for each one.
 */
package kd.ai.gai.core.enuz;

/**
 * <p>
 * 消息内容类型
 * </p>
 *
 */

public enum MessageType {
    //文本，超链接，图片，iframe
    Text("text","文本"),
    HyperLink("url","超链接"),
    Picture("pic","图片"),
    Iframe("iframe","iframe");
    private String nCode;

    private String text;

    MessageType(String _nCode) {
        this.nCode = _nCode;
    }

    MessageType(String _nCode,String _text) {
        this.nCode = _nCode;
        this.text = _text;
    }

    public String getValue() {
        return nCode;
    }

    public String getText() {
        return text;
    }
}
