// Stand-in for the form platform's wizard (step bar): keeps the current step it was set to.
package kd.bos.form.container;

import java.util.Map;

import kd.bos.form.control.Control;

public class Wizard extends Control {
    private Map<String, Object> currentStep;

    /** {currentStep: step index, currentStatus: "process" | "finish"} */
    public void setWizardCurrentStep(Map<String, Object> currentStep) {
        this.currentStep = currentStep;
    }

    public Map<String, Object> getWizardCurrentStep() {
        return currentStep;
    }
}
