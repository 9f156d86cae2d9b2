// Stand-in for the form platform's style design part Margin: its four sides.
package kd.bos.metadata.form;

public class Margin extends Sides {
}
