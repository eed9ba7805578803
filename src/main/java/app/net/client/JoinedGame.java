package app.net.client;

import java.util.Hashtable;

/** The game joined after login (reply 18, 24 or 26); its id goes with every ping. */
class JoinedGame {
    /** A ping answered with this many events or more is sent again at once for the rest. */
    static Integer maxPending = new Integer(10);

    private final String id;
    /**
     * serverName and state are not set by the constructor.
     */
    String serverName;
    int state;

    JoinedGame(Operation response, Session session) {
        Object name = response.get(NetworkClient.KEY_ROOM_NAME);
        // A reply without a room name gives the empty id, never null.
        id = name == null ? "" : (String) name;
    }

    String getId() {
        return id;
    }

    /** The lobby's events (the news) are the listener's; the game has none of its own. */
    void handleEvent(byte code, Hashtable event) {
    }
}
