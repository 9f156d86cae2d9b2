// Stand-in for the form platform's style design part Padding: its four sides.
package kd.bos.metadata.form;

public class Padding extends Sides {
}
