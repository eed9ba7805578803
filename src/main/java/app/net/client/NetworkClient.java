/*
 * Runs a single-flight request queue over a router connection, with keep-alive pings, timed
 * retries and event dispatch. processQueue is polled repeatedly: when idle it sends the head
 * Operation, or queues a ping if the queue is empty and autoSend is set; while waiting it resends
 * the head after a timeout, up to a limit. handleResponse takes each reply and copies any token
 * and session id into the shared Session. It then calls the ResponseListener method picked by the
 * response type, passes attached events to processEvents and pops the head so the next send can
 * start. processEvents also sets when the next ping may go, stretching that interval while replies
 * bring no events. All state is static, and session, listener and pingOperation are dereferenced
 * without null checks, so they must be assigned before polling starts.
 */
package app.net.client;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The constructor is private, and the only instance is INSTANCE, which is handed to every
 * RouterConnection this class creates.
 */
public class NetworkClient {
    private final String label = "{Footprint.Client.Neutron}";
    /**
     * processQueue gives up once the head has timed out this many times, each timeout being
     * measured against retryTimeoutMillis from the latest send.
     */
    private static final int maxRetries = 3;
    private static final int retryTimeoutMillis = 20000;

    protected static final String initMarker = "egn-init";
    /**
     * handleResponse checks MSG_DEFERRED against the response type to decide whether the head
     * stays queued.
     */
    static final byte MSG_DEFERRED = (byte) 100;
    static final byte MSG_PING = (byte) 101;
    static final byte MSG_CLOSE = (byte) 102;
    static final byte MSG_RESET = (byte) 103;

    static final byte RESULT_OK = (byte) 0;
    static final byte RESULT_ERROR = (byte) 1;
    static final byte STATUS_CONNECTED = (byte) 2;
    static final byte STATUS_DISCONNECTED = (byte) 5;
    static final byte STATUS_TIMEOUT = (byte) 6;
    static final byte STATUS_FAILED = (byte) 7;
    static final byte STATUS_RETRY = (byte) 8;
    static final byte OP_JOIN = (byte) 9;
    static final byte OP_LEAVE = (byte) 10;
    static final byte OP_SET_PROPS = (byte) 11;
    static final byte OP_GET_PROPS = (byte) 12;
    static final byte OP_RAISE_EVENT = (byte) 13;
    static final byte OP_SEND_DATA = (byte) 14;
    static final byte OP_CHANGE_GROUPS = (byte) 15;
    static final byte OP_PUBLISH = (byte) 16;
    static final byte OP_SUBSCRIBE = (byte) 17;
    static final byte OP_UNSUBSCRIBE = (byte) 18;
    static final byte OP_CREATE_ROOM = (byte) 19;
    static final byte OP_JOIN_ROOM = (byte) 20;
    static final byte OP_LEAVE_ROOM = (byte) 21;
    static final byte OP_GET_ROOMS = (byte) 22;
    static final byte OP_AUTH = (byte) 23;
    static final byte OP_LOGIN = (byte) 24;
    static final byte OP_LOGOUT = (byte) 25;
    static final byte OP_HEARTBEAT = (byte) 26;
    static final byte OP_SYNC = (byte) 27;
    static final byte OP_FLUSH = (byte) 28;
    static final byte OP_RESET_STATE = (byte) 29;
    static final byte OP_RECONNECT = (byte) 30;
    static final byte OP_HANDSHAKE = (byte) 31;
    static final byte OP_QUERY = (byte) 32;
    static final byte OP_SEARCH = (byte) 33;
    static final byte OP_UPDATE = (byte) 34;
    static final byte OP_DELETE = (byte) 35;
    static final byte OP_CREATE = (byte) 36;
    static final byte OP_READ = (byte) 37;
    static final byte OP_WRITE = (byte) 38;
    static final byte OP_NOTIFY = (byte) 40;
    static final byte OP_ACK = (byte) 41;
    static final byte OP_NACK = (byte) 42;
    static final byte OP_FETCH = (byte) 43;
    static final byte OP_STORE = (byte) 44;
    static final byte OP_LOOKUP = (byte) 45;
    static final byte OP_CANCEL = (byte) 47;
    static final byte OP_BATCH = (byte) 48;
    static final byte OP_COMMIT = (byte) 49;
    static final byte OP_ROLLBACK = (byte) 51;
    static final byte OP_VERSION = (byte) 52;
    /**
     * Boxed Byte keys looked up in an Operation's parameters, for example KEY_TOKEN for the
     * session token bytes and KEY_EVENTS for the Vector of event tables.
     */
    static final Byte BYTE_ZERO = new Byte((byte) 0);
    static final Byte BYTE_ONE = new Byte((byte) 1);
    static final Byte KEY_SESSION_ID = new Byte((byte) 2);
    static final Byte KEY_TOKEN = new Byte((byte) 3);
    static final Byte KEY_USER_NAME = new Byte((byte) 4);
    static final Byte KEY_PASSWORD = new Byte((byte) 5);
    static final Byte KEY_APP_ID = new Byte((byte) 6);
    static final Byte KEY_CLIENT_VERSION = new Byte((byte) 8);

    static final Byte KEY_ROOM_NAME = new Byte((byte) 9);
    static final Byte KEY_PLAYER_ID = new Byte((byte) 10);
    static final Byte KEY_NAMES = new Byte((byte) 11);
    static final Byte KEY_COUNT = new Byte((byte) 12);

    static final Byte KEY_MESSAGE = new Byte((byte) 13);
    static final Byte KEY_PARAM_16 = new Byte((byte) 16);
    static final Byte KEY_PARAM_17 = new Byte((byte) 17);
    static final Byte KEY_PARAM_18 = new Byte((byte) 18);
    static final Byte KEY_PARAM_19 = new Byte((byte) 19);
    static final Byte KEY_PARAM_20 = new Byte((byte) 20);
    static final Byte KEY_PARAM_21 = new Byte((byte) 21);
    static final Byte KEY_PARAM_22 = new Byte((byte) 22);
    static final Byte KEY_PARAM_23 = new Byte((byte) 23);
    static final Byte KEY_DATA = new Byte((byte) 24);
    static final Byte KEY_PARAM_25 = new Byte((byte) 25);
    static final Byte KEY_IS_VALID = new Byte((byte) 26);
    static final Byte KEY_PARAM_27 = new Byte((byte) 27);
    static final Byte KEY_PARAM_28 = new Byte((byte) 28);
    static final Byte KEY_PARAM_29 = new Byte((byte) 29);
    static final Byte KEY_EVENTS = new Byte((byte) 30);
    static final Byte KEY_PARAM_31 = new Byte((byte) 31);
    static final Byte KEY_PARAM_32 = new Byte((byte) 32);
    static final Byte KEY_PARAM_33_NAMES = new Byte((byte) 33);
    static final Byte KEY_PARAM_34 = new Byte((byte) 34);
    static final Byte KEY_COUNT_INT = new Byte((byte) 35);
    static final Byte KEY_PARAM_38 = new Byte((byte) 38);
    static final Byte KEY_PARAM_39 = new Byte((byte) 39);
    static final Byte KEY_PARAM_40 = new Byte((byte) 40);
    static final Byte KEY_PARAM_41_NAMES = new Byte((byte) 41);
    static final Byte KEY_PARAM_42 = new Byte((byte) 42);
    static final Byte KEY_PARAM_43 = new Byte((byte) 43);
    static final Byte KEY_NAME = new Byte((byte) 44);
    static final Byte KEY_RETRY = new Byte((byte) 45);
    static final Byte KEY_PARAM_46_NAMES = new Byte((byte) 46);
    static final Byte KEY_PARAM_47 = new Byte((byte) 47);
    static final Byte KEY_PARAM_48 = new Byte((byte) 48);
    static final Byte KEY_PARAM_49 = new Byte((byte) 49);
    static final Byte KEY_PARAM_51 = new Byte((byte) 51);
    static final Byte KEY_PARAM_52 = new Byte((byte) 52);
    static final Byte KEY_SHORT_VALUE = new Byte((byte) 53);
    static final Byte KEY_DATA_BYTE_A = new Byte((byte) 54);
    static final Byte KEY_DATA_BYTE_B = new Byte((byte) 55);
    static final Byte KEY_BYTES = new Byte((byte) 56);
    static final Byte KEY_INT_VALUE = new Byte((byte) 57);
    static final Byte KEY_PARAM_58 = new Byte((byte) 58);
    static final Byte KEY_PARAM_59 = new Byte((byte) 59);
    static final Byte PENDING_BYTES = new Byte((byte) 60);
    /**
     * Carries Session.pendingBytes on the next request sent, and is stripped from the reused ping
     * before it is queued again.
     */
    static final Byte KEY_PARAM_61 = new Byte((byte) 61);
    static final Byte KEY_PARAM_62 = new Byte((byte) 62);

    static final Byte KEY_PARAM_100 = new Byte((byte) 100);
    static final Byte KEY_PARAM_101 = new Byte((byte) 101);

    static final String HOST_KEY = "host";
    public static final Byte BYTE_FALSE = new Byte((byte) 0);
    public static final Byte BYTE_TRUE = new Byte((byte) 1);
    protected static final String DEV_SERVICE_URL = "http://dev.gameserver.example/work/service/2_0/default.ashx";
    protected static final String TEST_ROUTER_URL = "http://test.gameserver.example/router/";
    protected static final String TEST_ROUTER_URL_ALT = "http://test.gameserver.example/router/";
    protected static final String DEFAULT_ROUTER_URL = "http://gameserver.example/router/";
    public static final String PUBLIC_ROUTER_URL = "http://gameserver.example/router/";

    public static final byte PROTOCOL_TCP = 0;
    public static final byte PROTOCOL_UDP = 1;
    public static final byte PROTOCOL_HTTP = 2;
    public static final byte PROTOCOL_HTTPS = 3;
    public static final byte PROTOCOL_RAW = 4;
    public static final byte LOG_NONE = 0;
    public static final byte LOG_ERROR = 0;
    public static final byte LOG_WARN = 1;
    public static final byte LOG_INFO = 2;
    public static final byte LOG_DEBUG = 3;
    public static final byte LOG_VERBOSE = 3;

    /**
     * Passed to each new RouterConnection that sendNextOperation creates.
     */
    protected static NetworkClient INSTANCE = new NetworkClient();
    /**
     * Pending Operations in send order; element 0 is the one in flight while waiting is true, and
     * handleResponse removes it.
     */
    static Vector queue = new Vector();
    static RouterConnection connection = null;
    static Session session = null;
    static ResponseListener listener;
    /**
     * Reset to 0 only when a fresh head is sent from the idle branch, so retries of the same head
     * keep counting up to maxRetries.
     */
    public static int retryCount;
    /**
     * Stamped on each queued ping and re-queued response; as a short it wraps from 32767 to
     * -32768.
     */
    public static short sequenceNumber;
    public static long elapsedMillis;
    private static long retryStartMillis;
    /**
     * waiting is true from sendNextOperation until handleResponse pops a non-deferred response or
     * the retries run out; stopped, once set, makes processQueue return at once.
     */
    static boolean waiting;
    static boolean stopped;
    /**
     * Base ping interval; successful leave responses (types 17 and 31) and type 38 restore
     * currentTimeoutMillis to it.
     */
    public static int requestTimeoutMillis = 30000;
    /**
     * Adopted as the ping interval after a successful type 43 response.
     */
    public static int fastTimeoutMillis = 8000;
    public static int slowTimeoutMillis = 4000;
    /**
     * Zero turns backoff off; otherwise it is how many empty replies in a row raise backoffFactor
     * by one step.
     */
    public static int retryBackoffStep = 0;
    public static int maxBackoffFactor = 3;
    public static boolean autoSend = true;
    /**
     * Initialised after requestTimeoutMillis, so it starts at 30000.
     */
    static int currentTimeoutMillis = NetworkClient.requestTimeoutMillis;
    /**
     * Gates both ping queuing and event dispatch.
     */
    static boolean running = true;
    static int backoffFactor = 1;
    static int failureCount;
    /**
     * Earliest time enqueuePing will queue another ping; processEvents sets it.
     */
    static long nextSendTimeMillis;
    /**
     * One Operation object is reused for every ping, so its parameters carry over between uses
     * unless they are overwritten or removed.
     */
    static Operation pingOperation;
    /**
     * Events waiting for dispatch; processEvents may replace it with the incoming Vector itself.
     */
    static Vector eventQueue = new Vector();
    /**
     * Scratch slot for values read from responses, shared across calls.
     */
    static Object tempValue;

    private NetworkClient() {
    }

    /**
     * Must be polled repeatedly, because it never blocks and each call only advances one step: a
     * send, a ping enqueue or a timeout check.
     */
    public static void processQueue() {
        if (stopped)
            return;

        if (!waiting) {
            synchronized (queue) {
                // A new head is being sent, so the retry count starts over.
                if (queue.size() > 0) {
                    retryCount = 0;
                    sendNextOperation();
                } else if (autoSend) {
                    // The ping is only added to the queue here and is sent on a later poll.
                    enqueuePing();
                }
            }
        } else if (waiting && connection.status == -1) {
            // Timeouts count only while the connection reports status -1. Example: sent at t=0; a
            // poll at t=20001 gives elapsed 20001 > 20000, so retryCount becomes 1 and the head is
            // sent again.
            elapsedMillis = System.currentTimeMillis() - retryStartMillis;
            if (elapsedMillis > retryTimeoutMillis) {
                retryCount++;
                // On the third timeout the client stops for good. The listener gets 202 when no
                // token has been obtained yet, otherwise 200, with the retry count.
                if (retryCount >= maxRetries) {
                    waiting = false;
                    stopped = true;
                    if (connection.sending)
                        connection.close();

                    if (session.token == null) {
                        listener.onAction(202, retryCount);
                    } else {
                        listener.onAction(200, retryCount);
                    }
                    return;
                }
                // A send still in progress is closed before the same head is sent again.
                if (connection.sending)
                    connection.close();

                sendNextOperation();
                // Code 0 tells the listener a retry happened, and it passes the current attempt
                // count.
                listener.onAction(0, retryCount);
                // Restarts the timeout clock after the listener call, so the time spent in the
                // callback does not count toward the next timeout.
                retryStartMillis = System.currentTimeMillis();
            }
        }
    }

    public static void closeConnection() {
        if (connection != null) {
            connection.shutdown();
        }
    }

    /**
     * Needs a non-empty queue: it is called only when the queue has elements, or on a retry, when
     * the unanswered head is still at index 0.
     */
    private static void sendNextOperation() {
        waiting = true;
        retryStartMillis = System.currentTimeMillis();
        // Pending bytes are attached to exactly one request and then cleared, so a retry of that
        // same head still carries them in its parameters.
        if (Session.pendingBytes.length > 0) {
            ((Operation) queue.elementAt(0)).put(KEY_PARAM_61, Session.pendingBytes);
            Session.pendingBytes = new byte[0];
        }
        // A connection is reused until it reports closed, and then it is replaced.
        if (connection == null || connection.closed) {
            connection = new RouterConnection(INSTANCE);
        }
        connection.start((Operation) queue.elementAt(0));
    }

    protected static void enqueuePing() {
        // A ping is queued only when there is a token and the time set by processEvents has
        // passed.
        if (running && session.token != null && nextSendTimeMillis <= System.currentTimeMillis()) {
            // Sends the joined game's id, or an empty string when no game is joined.
            pingOperation.put(KEY_USER_NAME, session.game == null ? "" : session.game.getId());
            pingOperation.put(KEY_TOKEN, session.token);
            // Clears pending bytes that sendNextOperation may have attached on an earlier use of
            // this reused object.
            pingOperation.params.remove(KEY_PARAM_61);
            pingOperation.sequence = sequenceNumber++;
            queue.addElement(pingOperation);
        }
    }

    /**
     * Called once per response with that response's event Vector, which may be null.
     */
    protected static void processEvents(Vector events) {
        // Uses the backoff factor from before this call's update. Example: 30000 ms times factor 2
        // means no ping for 60000 ms.
        nextSendTimeMillis = System.currentTimeMillis() + (currentTimeoutMillis * backoffFactor);
        if (retryBackoffStep > 0 && running) {
            if (events == null || events.size() == 0) {
                failureCount++;
                // Example with retryBackoffStep 2 and maxBackoffFactor 3: failure counts 1, 2, 4
                // and 6 give factors 1, 2, 3 and 4, and the last is capped to 3.
                backoffFactor = (failureCount / retryBackoffStep) + 1;
                backoffFactor = Math.min(backoffFactor, maxBackoffFactor);
            } else {
                failureCount = 0;
                backoffFactor = 1;
            }
        }
        if (events != null && events.size() > 0) {
            // When nothing is queued, the incoming Vector is adopted without copying; otherwise
            // its elements are appended and it is emptied.
            if (eventQueue.size() == 0) {
                eventQueue = events;
            } else {
                int s = events.size();
                for (int i = 0; i < s; i++) {
                    eventQueue.addElement(events.elementAt(i));
                    System.out.println("ev copied");
                }

                events.removeAllElements();
                events = null;
            }
        }
        if (running && eventQueue.size() != 0) {
            events = null;
            // Dispatches in arrival order, and running is checked before each event. Each table
            // needs a Byte under "Code". The game sees the event before the listener does, and the
            // event is removed only after both calls return.
            while (running && eventQueue.size() > 0) {
                Hashtable ev = (Hashtable) eventQueue.elementAt(0);
                byte code = ((Byte) ev.get("Code")).byteValue();
                if (session.game != null)
                    session.game.handleEvent(code, ev);

                listener.onTable(code, ev);
                eventQueue.removeElementAt(0);
            }
        } else {
            return;
        }
    }

    /**
     * Any response carrying a token or session id updates the Session before dispatch, so
     * listeners see the new values.
     */
    protected static void handleResponse(Operation response) {
        tempValue = response.get(KEY_TOKEN);
        if (tempValue != null)
            session.token = (byte[]) tempValue;

        tempValue = response.get(KEY_SESSION_ID);
        if (tempValue != null)
            session.setSessionId((String) tempValue);

        // Unlisted types notify no listener, but their events are still processed and the head is
        // still popped.
        switch (response.type) {
            case 0:
                listener.onChar(response.code);
                break;
            case 2:
            case RouterClient.OP_UPLOAD:
                listener.onTextStatus(response.code, (String) response.get(KEY_MESSAGE));
                break;
            case RouterClient.OP_DOWNLOAD:
                listener.onResponse(response.code, (byte[]) response.get(KEY_DATA));
                break;
            case 8:
            case 9:
            case 10:
                listener.onStrings(response.code, (String[]) response.get(KEY_PARAM_41_NAMES));
                break;
            case 11:
                // The count is read only on success, and 0 is passed otherwise.
                listener.onPair(response.code, (response.code == 0) ? ((Integer) response.get(KEY_COUNT_INT)).intValue() : 0);
                break;
            case 12:
            case 21:
            case 28:
            case 29:
            case 51:
            case 52:
                listener.onTick(response.code);
                break;
            case RouterClient.OP_LOGIN:
            case RouterClient.OP_REGISTER:
            case 47:
            case 49:
                // Session state is applied before the listener hears of the command.
                session.applyState(response);
                listener.onCommand(response.code);
                break;
            case 14:
                session.game.serverName = (String) response.get(KEY_CLIENT_VERSION);
                listener.onTick(response.code);
                break;
            case 15:
            case 16:
                listener.onList(response.code, (String[]) response.get(KEY_PARAM_33_NAMES));
                break;
            case 17:
            case 31:
                // A successful leave drops the game and restores the base ping interval.
                if (response.code == 0) {
                    session.game = null;
                    currentTimeoutMillis = requestTimeoutMillis;
                }
                listener.onStatus(response.code);
                break;
            case RouterClient.OP_JOIN:
            case 24:
            case 26:
                if (response.code == 0) {
                    // A new JoinedGame is built from the response only on success.
                    session.game = new JoinedGame(response, session);
                }
                listener.onRequest(response.code);
                break;
            case RouterClient.OP_LOGOUT:
                // Clearing the token also stops enqueuePing from queuing more pings.
                session.game = null;
                session.token = null;
                listener.resetPending(response.code);
                break;
            case 27:
                session.game.state = 3;
                listener.onSwitch(response.code);
                break;
            case 30:
                if (response.code == 0) {
                    session.game.state = 2;
                }
                listener.onSwitch(response.code);
                break;
            case 33:
                // The listener is notified only when the resolved slot is non-zero.
                int slot = session.resolveSlot(response);
                if (slot != 0) {
                    listener.onNew(slot);
                }
                break;
            case RouterClient.OP_AROUND:
            case RouterClient.OP_LIST:
                listener.onResults(response.code, (String[]) response.get(KEY_PARAM_46_NAMES));
                break;
            case 36:
            case 37:
                int value = (response.code == 0) ? ((Integer) response.get(KEY_INT_VALUE)).intValue() : 0;
                listener.onIntPair(response.code, value);
                break;
            case 38:
                currentTimeoutMillis = requestTimeoutMillis;
                listener.onFlag(response.code, (response.code == 0) ? ((Boolean) response.get(KEY_IS_VALID)).booleanValue() : false);
                break;
            case 41:
                listener.onDo(response.code);
                break;
            case RouterClient.OP_PING:
                tempValue = response.get(KEY_EVENTS);
                // A successful ping whose event list has reached JoinedGame.maxPending entries is
                // queued again with a new sequence number, and onEvent is skipped.
                if (response.code == 0 && ((Vector) tempValue).size() >= JoinedGame.maxPending.intValue()) {
                    response.sequence = sequenceNumber++;
                    queue.addElement(response);
                    break;
                }
                listener.onEvent(response.code);
                break;
            case 43:
                if (response.code == 0) {
                    currentTimeoutMillis = fastTimeoutMillis;
                }
                listener.onShort(response.code, (response.code == 0) ? ((Short) response.get(KEY_SHORT_VALUE)).shortValue() : (short) 0);
                break;
            case 45:
                listener.onText(response.code, (String) response.get(KEY_NAME), (response.code == 0) ? ((Byte) response.get(KEY_BYTES)).byteValue() : (byte) 0);
                break;
            case 44:
                byte dataByteA, dataByteB;
                if (response.code == 0) {
                    dataByteA = ((Byte) response.get(KEY_DATA_BYTE_A)).byteValue();
                    dataByteB = ((Byte) response.get(KEY_DATA_BYTE_B)).byteValue();
                } else {
                    dataByteA = 0;
                    dataByteB = 0;
                }
                listener.onPacket(response.code, dataByteA, dataByteB, (String[]) response.get(KEY_NAMES), (byte[]) response.get(KEY_BYTES));
                break;
            case 101:
            case 103:
                listener.onNew(response.code);
                break;
        }

        // Events are processed for every response type, after its listener call.
        processEvents((Vector) response.get(KEY_EVENTS));
        // deferred responses stay queued for another round
        if (response.type != MSG_DEFERRED) {
            // Removing the head and clearing waiting lets the next processQueue send the following
            // Operation, including any response just appended.
            queue.removeElementAt(0);
            waiting = false;
        }
    }

    /**
     * Keeps one string as record 1, overwriting it if the store already has records, otherwise
     * adding it. Record store errors are swallowed, so a failed save is silent.
     */
    protected static void saveToStore(String data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("Neutron.Client.Lib", true);
            int records = rs.getNumRecords();
            // Encodes with the platform default charset, the same one loadFromStore decodes with.
            byte[] buf = data.getBytes();
            if (records > 0) {
                rs.setRecord(1, buf, 0, buf.length);
            } else {
                rs.addRecord(buf, 0, buf.length);
            }
        } catch (RecordStoreException ex) {
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        }
    }

    /**
     * Returns record 1 decoded as a string, or null when the store is empty or cannot be read.
     */
    protected static String loadFromStore() {
        String result = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("Neutron.Client.Lib", true);

            if (rs.getNumRecords() > 0)
                result = new String(rs.getRecord(1));
        } catch (RecordStoreException ex) {
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        }
        return result;
    }
}
