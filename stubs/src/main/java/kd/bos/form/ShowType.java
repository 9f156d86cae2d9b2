// Stand-in for the form platform's ways of showing a form.
package kd.bos.form;

public enum ShowType {
    Modal, Floating, InContainer, MainNewTabPage, NonModal, InCurrentForm
}
