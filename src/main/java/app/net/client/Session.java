package app.net.client;

/** The session: the token the router hands out at login, and the game joined after it. */
class Session {
    /** Bytes to go with the next operation (key 61). */
    static byte[] pendingBytes = new byte[0];

    byte[] token;
    JoinedGame game;
    String sessionId;

    void setSessionId(String id) {
        sessionId = id;
    }

    /** A failed login or registration leaves the session logged out. */
    void applyState(Operation response) {
        // Code 0 leaves token and game as they are; any other code clears both.
        if (response.code != 0) {
            token = null;
            game = null;
        }
    }

    /** The player's slot in the game the reply names, 0 if none. */
    int resolveSlot(Operation response) {
        Object slot = response.get(NetworkClient.KEY_PLAYER_ID);
        // The slot must arrive as a Byte (tag 'b'); any other type throws ClassCastException.
        return slot == null ? 0 : ((Byte) slot).byteValue();
    }
}
