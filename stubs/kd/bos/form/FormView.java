// Stands in for the host platform: the form's view, which prints its notifications and grid to the console.
package kd.bos.form;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormView {
    private final AbstractFormDataModel model;

    public FormView(AbstractFormDataModel model) {
        this.model = model;
    }

    public AbstractFormDataModel getModel() {
        return model;
    }

    public void showSuccessNotification(String message) {
        System.out.println("[success] " + message);
    }

    public void showErrorNotification(String message) {
        System.out.println("[error] " + message);
    }

    public void updateView(String key) {
        for (int i = 0; i < model.getEntryRowCount(key); i++) {
            System.out.println(key + "[" + i + "] " + model.getEntryRow(i));
        }
    }
}
