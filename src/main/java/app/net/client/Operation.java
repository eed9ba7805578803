package app.net.client;

import java.util.Hashtable;

/** An operation for the router, or the reply to one: a reply has its operation's type. */
class Operation {
    /**
     * Keys are Byte objects; a lookup matches any Byte of the same value.
     */
    Hashtable params = new Hashtable();
    byte type;
    /**
     * sequence is set when the operation is queued.
     */
    short sequence;
    short code;

    Operation(byte type) {
        this.type = type;
    }

    void put(Byte key, Object value) {
        params.put(key, value);
    }

    Object get(Byte key) {
        return params.get(key);
    }
}
