// Stand-in for the form platform's list column of a decimal field.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
}
