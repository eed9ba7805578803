package app.net.client;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * What the game asks of the online service. Each call queues an operation that
 * NetworkClient.processQueue() sends; the reply, of the same type, reaches the listener.
 * Arguments go under keys 16, 17, ... in their order; the board set by setBoard under key 9.
 */
public class RouterClient {
    static final byte OP_LOGIN = 13;
    static final byte OP_REGISTER = 19;
    static final byte OP_JOIN = 18;
    static final byte OP_LOGOUT = 20;
    static final byte OP_AROUND = 34;
    static final byte OP_LIST = 48;
    static final byte OP_DOWNLOAD = 5;
    static final byte OP_UPLOAD = 6;
    static final byte OP_PING = 42;

    public static boolean verbose;
    /** Nothing is held back here: the service answers every operation in turn. */
    public Hashtable pendingQueue = new Hashtable();
    /**
     * Empty until setBoard, so board operations before it carry an empty name.
     */
    private String board = "";

    /** The router URL is the MIDlet's app property Router-URL; prefix, id and the app's credentials are not asked for by the service. */
    public RouterClient(MIDlet midlet, String prefix, byte[] id, String appId, String secret, ResponseListener listener) {
        // These are static in NetworkClient, so a second RouterClient replaces the first one's
        // listener, session and ping operation.
        NetworkClient.listener = listener;
        NetworkClient.session = new Session();
        NetworkClient.pingOperation = new Operation(OP_PING);
        // getAppProperty gives null when Router-URL is absent, and that null becomes the URL.
        setRouterUrl(midlet.getAppProperty("Router-URL"));
    }

    public void setRouterUrl(String url) {
        RouterConnection.url = url;
    }

    /** Logs in: reply 13 -> onCommand, a token with code 0. */
    public void connect(String name, String password, String language) {
        login(OP_LOGIN, name, password, language);
    }

    /** Registers and logs in: reply 19 -> onCommand. */
    public void register(String name, String password, String language) {
        login(OP_REGISTER, name, password, language);
    }

    private void login(byte type, String name, String password, String language) {
        // after the retries ran out nothing was sent: start afresh
        if (NetworkClient.stopped) {
            // Drops the operations left over from before the stop.
            NetworkClient.queue.removeAllElements();
            NetworkClient.stopped = false;
        }
        // Set on every login, so a login re-enables pings and events after setEnabled(false).
        NetworkClient.running = true;
        Operation op = new Operation(type);
        op.put(NetworkClient.KEY_USER_NAME, name);
        op.put(NetworkClient.KEY_PASSWORD, password);
        op.put(NetworkClient.KEY_PARAM_16, language);
        queue(op);
    }

    /** Logs out: reply 20 -> resetPending. */
    public void disconnect() {
        queue(new Operation(OP_LOGOUT));
    }

    /** Joins the lobby game: reply 18 -> onRequest. */
    public void joinLobby(byte a, byte b, byte c) {
        Operation op = new Operation(OP_JOIN);
        op.put(NetworkClient.KEY_PARAM_16, new Byte(a));
        op.put(NetworkClient.KEY_PARAM_17, new Byte(b));
        op.put(NetworkClient.KEY_PARAM_18, new Byte(c));
        queue(op);
    }

    /** The board the following highscore operations are about. */
    public void setBoard(String board) {
        this.board = board;
    }

    /** Downloads the replay of an entry of the board: reply 5 -> onResponse. */
    public void downloadReplay(String entryId) {
        Operation op = boardOperation(OP_DOWNLOAD);
        op.put(NetworkClient.KEY_PARAM_16, entryId);
        queue(op);
    }

    /** The entries around the user's: reply 34 -> onResults, code 114 if the user has none. */
    public void requestEntriesAround(String user, int from, int to, String format, String order, int flags) {
        Operation op = boardOperation(OP_AROUND);
        op.put(NetworkClient.KEY_USER_NAME, user);
        putQuery(op, from, to, format, order, flags);
        queue(op);
    }

    /** The entries from a rank on: reply 48 -> onResults. */
    public void requestEntries(int from, int to, String format, String order, int flags) {
        Operation op = boardOperation(OP_LIST);
        putQuery(op, from, to, format, order, flags);
        queue(op);
    }

    /** Uploads a time in milliseconds with its replay: reply 6 -> onTextStatus. */
    public void uploadTime(long time, byte[] data, byte kind, String[] names, String text) {
        Operation op = boardOperation(OP_UPLOAD);
        // Numbers are boxed, since a Hashtable holds only objects.
        op.put(NetworkClient.KEY_PARAM_16, new Long(time));
        op.put(NetworkClient.KEY_PARAM_17, data);
        op.put(NetworkClient.KEY_PARAM_18, new Byte(kind));
        op.put(NetworkClient.KEY_PARAM_19, names);
        op.put(NetworkClient.KEY_PARAM_20, text);
        queue(op);
    }

    /** Pings and events stop while disabled; a login enables again. */
    public void setEnabled(boolean enabled) {
        NetworkClient.running = enabled;
    }

    private Operation boardOperation(byte type) {
        Operation op = new Operation(type);
        // The board is read when the operation is built, so setBoard must come first; a later
        // setBoard leaves queued operations unchanged.
        op.put(NetworkClient.KEY_ROOM_NAME, board);
        return op;
    }

    private void putQuery(Operation op, int from, int to, String format, String order, int flags) {
        // from and to are sent as given; no order between them is checked here.
        op.put(NetworkClient.KEY_PARAM_16, new Integer(from));
        op.put(NetworkClient.KEY_PARAM_17, new Integer(to));
        op.put(NetworkClient.KEY_PARAM_18, format);
        op.put(NetworkClient.KEY_PARAM_19, order);
        op.put(NetworkClient.KEY_PARAM_20, new Integer(flags));
    }

    private void queue(Operation op) {
        // The token goes only on operations queued once the session has one; a first login goes
        // without.
        if (NetworkClient.session.token != null)
            op.put(NetworkClient.KEY_TOKEN, NetworkClient.session.token);
        // Each queued operation takes the next number; the short wraps from 32767 to -32768.
        op.sequence = NetworkClient.sequenceNumber++;
        // Only queued here; nothing is sent until NetworkClient.processQueue() runs.
        NetworkClient.queue.addElement(op);
    }
}
