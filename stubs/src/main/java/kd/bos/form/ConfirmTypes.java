// Stand-in for the form platform's kinds of confirm.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Delete, Save
}
