// Stand-in for the form platform's app log service: records the log entries it gets.
package kd.bos.servicehelper.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {
    /** Every entry written, in order. */
    public static final List<AppLogInfo> LOGS = new CopyOnWriteArrayList<>();

    public static void addLog(AppLogInfo info) {
        LOGS.add(info);
    }
}
