package app.net.client;

import java.util.Hashtable;

/**
 * Receives the router's replies, one method per reply type (see NetworkClient.handleResponse),
 * and the events that come with them. Called from the connection's thread.
 */
public interface ResponseListener {
    void onAction(int action, int retries);

    void onChar(int code);

    void onTick(int code);

    void onCommand(int code);

    void onRequest(int code);

    void resetPending(int code);

    void onStatus(int code);

    void onSwitch(int code);

    void onNew(int code);

    void onDo(int code);

    void onEvent(int code);

    void onTextStatus(int code, String message);

    void onResponse(int code, byte[] data);

    void onStrings(int code, String[] data);

    void onList(int code, String[] data);

    void onResults(int code, String[] data);

    void onPair(int code, int n);

    void onIntPair(int code, int n);

    void onFlag(int code, boolean b);

    void onShort(int code, short s);

    void onText(int code, String text, byte b);

    void onPacket(int code, byte a, byte b, String[] names, byte[] data);

    void onTable(int code, Hashtable event);
}
