// Stand-in for the form platform's client view proxy: records the control methods called in the browser.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    /** One list per call: key, method name, then the arguments. */
    public final List<List<Object>> calls = new ArrayList<>();

    public void invokeControlMethod(String key, String methodName, Object... args) {
        List<Object> call = new ArrayList<>(Arrays.asList(key, methodName));
        call.addAll(Arrays.asList(args));
        calls.add(call);
    }
}
