// Stand-in for the host platform: a page (form view) seen from plug-in code.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    IDataModel getModel();

    IFormView getMainView();

    IFormView getParentView();

    IFormView getViewNoPlugin(String pageId);

    Control getControl(String key);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    void showForm(FormShowParameter parameter);
}
