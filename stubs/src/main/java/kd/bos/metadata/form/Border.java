// Stand-in for the form platform's style design part Border: its four sides.
package kd.bos.metadata.form;

public class Border extends Sides {
}
