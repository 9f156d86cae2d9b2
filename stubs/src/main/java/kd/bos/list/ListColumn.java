// Stand-in for the form platform's list column of a plain field.
package kd.bos.list;

public class ListColumn extends AbstractListColumn {
}
