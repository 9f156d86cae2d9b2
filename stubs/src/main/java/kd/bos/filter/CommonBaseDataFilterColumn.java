// Stand-in for the form platform's common filter column over a base-data field.
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {
}
