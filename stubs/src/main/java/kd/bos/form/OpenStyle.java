// Stand-in for the host platform: the open style of a form show parameter.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    // The recording view does not use the size.
    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }
}
