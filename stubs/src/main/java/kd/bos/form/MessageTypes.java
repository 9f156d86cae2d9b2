// Stand-in for the form platform's message box kinds.
package kd.bos.form;

public enum MessageTypes {
    Default
}
