package app.net.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The HTTP connection to the router. Each operation is POSTed from a thread of its own and the
 * reply handed to NetworkClient.handleResponse. Both bodies are a header and the params:
 * request = byte type, short sequence, params; reply = byte type, short code, params,
 * where params is a Hashtable written by write().
 */
public class RouterConnection {
    /**
     * Shared by every connection; it must be set before start, since each send opens it afresh.
     */
    static String url;

    /** -1 while the operation sent last has no answer. */
    int status = -1;
    /** An operation is on its way. */
    boolean sending;
    /** No further operation goes over this connection. */
    boolean closed;
    private int attempt;

    RouterConnection(NetworkClient client) {
    }

    synchronized void start(final Operation op) {
        // Each start takes a new attempt number, so a thread still running for an earlier
        // operation finds its number outdated and drops its answer.
        final int mine = ++attempt;
        status = -1;
        sending = true;
        new Thread() {
            public void run() {
                send(op, mine);
            }
        }.start();
    }

    /** Drops the operation on its way: its answer, if any, is ignored. */
    synchronized void close() {
        // Bumping the attempt makes the running thread's number outdated, so it neither clears
        // sending nor hands on its reply.
        attempt++;
        sending = false;
        closed = true;
    }

    /** Takes no further operation; one on its way is still answered. */
    void shutdown() {
        closed = true;
    }

    private void send(Operation op, int mine) {
        Operation reply = null;
        HttpConnection c = null;
        try {
            c = (HttpConnection) Connector.open(url);
            c.setRequestMethod(HttpConnection.POST);
            DataOutputStream out = c.openDataOutputStream();
            out.writeByte(op.type);
            out.writeShort(op.sequence);
            write(out, op.params);
            out.close();
            // A reply other than 200 is handled like a network failure: reply stays null and
            // status stays -1.
            if (c.getResponseCode() != HttpConnection.HTTP_OK)
                throw new IOException("HTTP " + c.getResponseCode());

            DataInputStream in = c.openDataInputStream();
            reply = new Operation(in.readByte());
            reply.code = in.readShort();
            reply.params = (Hashtable) read(in);
            // The reply carries the request's sequence, not one read from the body.
            reply.sequence = op.sequence;
            in.close();
        } catch (IOException e) {
            if (RouterClient.verbose)
                System.out.println("operation " + op.type + ": " + e);
        } finally {
            try {
                if (c != null)
                    c.close();
            } catch (IOException e) {
            }
        }
        synchronized (this) {
            // an operation dropped or sent again meanwhile is answered by its newer attempt
            if (mine != attempt)
                return;
            sending = false;
            // A failed operation clears sending but leaves status at -1.
            if (reply == null)
                return;
            status = HttpConnection.HTTP_OK;
        }
        // Called outside the lock, so handling the reply never holds this connection's monitor.
        NetworkClient.handleResponse(reply);
    }

    /** Writes a Byte, Integer, Long, String, byte[], String[], Vector or Hashtable of these. */
    public static void write(DataOutputStream out, Object value) throws IOException {
        // Each value is a tag byte and then its payload; read() must mirror every branch. A null
        // or any other type, even nested, throws below and leaves the part written so far in the
        // stream.
        if (value instanceof Byte) {
            out.writeByte('b');
            out.writeByte(((Byte) value).byteValue());
        } else if (value instanceof Integer) {
            out.writeByte('i');
            out.writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            out.writeByte('l');
            out.writeLong(((Long) value).longValue());
        } else if (value instanceof String) {
            out.writeByte('t');
            // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
            out.writeUTF((String) value);
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            out.writeByte('x');
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (value instanceof String[]) {
            String[] strings = (String[]) value;
            out.writeByte('a');
            out.writeInt(strings.length);
            for (int i = 0; i < strings.length; i++)
                out.writeUTF(strings[i]);
        } else if (value instanceof Vector) {
            Vector vector = (Vector) value;
            out.writeByte('v');
            out.writeInt(vector.size());
            for (int i = 0; i < vector.size(); i++)
                write(out, vector.elementAt(i));
        } else if (value instanceof Hashtable) {
            Hashtable table = (Hashtable) value;
            out.writeByte('h');
            out.writeInt(table.size());
            // Entries go in the Hashtable's enumeration order; read() does not depend on it.
            for (Enumeration e = table.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                write(out, key);
                write(out, table.get(key));
            }
        } else {
            throw new IOException("cannot write " + value);
        }
    }

    /**
     * Reads one value written by write(); an unknown tag throws.
     */
    public static Object read(DataInputStream in) throws IOException {
        byte tag = in.readByte();
        switch (tag) {
            case 'b':
                return new Byte(in.readByte());
            case 'i':
                return new Integer(in.readInt());
            case 'l':
                return new Long(in.readLong());
            case 't':
                return in.readUTF();
            case 'x':
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return bytes;
            case 'a':
                String[] strings = new String[in.readInt()];
                for (int i = 0; i < strings.length; i++)
                    strings[i] = in.readUTF();
                return strings;
            case 'v':
                int size = in.readInt();
                Vector vector = new Vector(size);
                for (int i = 0; i < size; i++)
                    vector.addElement(read(in));
                return vector;
            case 'h':
                int entries = in.readInt();
                Hashtable table = new Hashtable();
                for (int i = 0; i < entries; i++)
                    table.put(read(in), read(in));
                return table;
        }
        throw new IOException("unknown value tag " + tag);
    }
}
