// Stand-in for the form platform's message push (websocket to a page by its link key): records what it sends.
package kd.bos.msgjet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MsgSendFactory {
    /** What was sent: {link key, message}. */
    public static final List<String[]> SENT = new CopyOnWriteArrayList<>();

    private static final Sender SENDER = new Sender();

    public static Sender getSender() {
        return SENDER;
    }

    public static class Sender {
        public void send(String linkKey, String message) {
            SENT.add(new String[] {linkKey, message});
        }
    }
}
