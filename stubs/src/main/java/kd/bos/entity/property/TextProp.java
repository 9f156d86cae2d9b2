// Stand-in for the form platform's text property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        super("text", "67", "等于", "83", "不等于", "59", "包含", "58", "不包含", "9", "不为空", "25", "为空", "73", "开始于",
                "79", "结束于", "69", "在列表中");
    }
}
