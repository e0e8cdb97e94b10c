// Stand-in for the host platform: inline size of an opened form (the recording view does not use it).
package kd.bos.form;

public class StyleCss {

    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
