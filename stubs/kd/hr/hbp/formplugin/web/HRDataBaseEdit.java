// Stands in for the host platform: the base class of a form plugin, handed its view by the host.
package kd.hr.hbp.formplugin.web;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormView;
import kd.bos.form.events.AfterDoOperationEventArgs;

public class HRDataBaseEdit {
    private FormView view;

    public void setView(FormView view) {
        this.view = view;
    }

    public FormView getView() {
        return view;
    }

    public AbstractFormDataModel getModel() {
        return view.getModel();
    }

    public String getModelValStr(String name) {
        Object value = getModel().getValue(name);
        return value == null ? "" : value.toString();
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    }
}
