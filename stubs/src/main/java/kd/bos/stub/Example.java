// Stand-in for the host program: opens the blacklist dialog from a parent page as the platform would,
// fires the user's actions and prints what the views show.
package kd.bos.stub;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class Example {
    public static void main(String[] args) {
        String company = args.length > 0 ? args[0] : "某某贸易有限公司";
        FormView parent = FormView.open("bos_portal");
        FormView dialog = openDialog(parent);
        dialog.edit("company", company, -1);
        dialog.click("btnok");
        System.out.println("returned to parent: " + parent.received.get(0).getReturnData() + ", closed: " + dialog.closed);

        dialog = openDialog(parent);
        dialog.click("btnok");
        System.out.println("with no name: " + dialog.notifications + ", closed: " + dialog.closed);
    }

    private static FormView openDialog(FormView parent) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_add_blacklist");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(new CloseCallBack(Example.class.getName(), "addblacklist"));
        parent.showForm(p);
        return parent.lastChild;
    }
}
