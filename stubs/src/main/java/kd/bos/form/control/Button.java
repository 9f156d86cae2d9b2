// Stand-in for the form platform's button.
package kd.bos.form.control;

public class Button extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
