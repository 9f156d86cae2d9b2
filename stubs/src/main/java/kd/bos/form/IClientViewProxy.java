// Stand-in for the form platform's client view proxy service (calls on controls in the browser).
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
