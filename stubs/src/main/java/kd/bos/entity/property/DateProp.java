// Stand-in for the form platform's date property.
package kd.bos.entity.property;

public class DateProp extends FieldProp {
    public DateProp() {
        super("date", "67", "等于", "65", "大于或等于", "19", "大于", "36", "小于", "21", "小于或等于", "25", "为空", "26", "不为空",
                "8", "今天", "-1", "上月");
    }
}
