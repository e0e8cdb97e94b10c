// Stand-in for the host platform: a plain view that records what it is asked to show.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;

public class RecordingFormView implements IFormView {

    private final FormShowParameter formShowParameter;
    private IDataModel model;
    private IFormView mainView;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();

    public RecordingFormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public RecordingFormView(String pageId) {
        this(new FormShowParameter());
        formShowParameter.setPageId(pageId);
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    public IFormView getMainView() {
        return mainView;
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    // The stand-in's views are opened by the host example itself, never from a parent view.
    @Override
    public IFormView getParentView() {
        return null;
    }

    // Other views are found in the session, as the host does.
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    @Override
    public Control getControl(String key) {
        return controls.get(key);
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(getPageId());
    }

    /**
     * This stub only records the parameter in shownForms and prints a line; the platform's view
     * opens the requested form for the user.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        System.out.println("[showForm] page " + getPageId() + " opens " + parameter.getFormId()
                + " " + parameter.getCustomParams());
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }
}
