/*
 * A stand-in for the game's online service, the router RouterClient talks to: accounts,
 * per-board highscores with their replays, and news messages, all in memory, answering HTTP POST
 * on localhost in the client's own wire format (app.net.client.RouterConnection.read/write).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import app.net.client.RouterConnection;

public class OnlineServer implements HttpHandler {
    // keys as NetworkClient and RouterClient use them
    private static final Byte TOKEN = key(3);
    private static final Byte NAME = key(4);
    private static final Byte PASSWORD = key(5);
    private static final Byte BOARD = key(9);
    private static final Byte NEWS_TEXT = key(11);
    private static final Byte ARG1 = key(16);
    private static final Byte ARG2 = key(17);
    private static final Byte DATA = key(24);
    private static final Byte EVENTS = key(30);
    private static final Byte ENTRIES = key(46);
    private static final int MAX_ENTRIES = 10;
    private static final short FAILED = 1;

    public final List<String> news = new ArrayList<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, List<Entry>> boards = new HashMap<>();
    private int lastEntryId;

    private static class Session {
        final String name;
        Vector<Object> events = new Vector<>();

        Session(String name) {
            this.name = name;
        }
    }

    private static class Entry {
        final String id;
        final String user;
        final long time;
        final byte[] replay;

        Entry(String id, String user, long time, byte[] replay) {
            this.id = id;
            this.user = user;
            this.time = time;
            this.replay = replay;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        OnlineServer service = new OnlineServer();
        service.news.add("Welcome to Motoraver online!");
        service.news.add("Beat the best times of the four boards.");
        service.start(port);
        System.out.println("Motoraver online stand-in on http://localhost:" + port + "/router/");
    }

    /** Serves on the loopback address; port 0 picks a free one. */
    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
        return server;
    }

    // the default executor handles one request at a time
    public void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        byte type = in.readByte();
        in.readShort(); // sequence
        Hashtable<?, ?> params = (Hashtable<?, ?>) RouterConnection.read(in);
        Hashtable<Object, Object> reply = new Hashtable<>();
        Session session = sessions.get(token(params));
        short code = 0;
        switch (type) {
            case 13: // login
                code = login((String) params.get(NAME), (String) params.get(PASSWORD));
                break;
            case 19: // register
                code = register((String) params.get(NAME), (String) params.get(PASSWORD));
                break;
            case 18: // join the lobby
                reply.put(BOARD, "lobby");
                break;
            case 20: // logout
                sessions.remove(token(params));
                session = null;
                break;
            case 34: // entries around the user's
            case 48: // entries from a rank on
                code = list(type, params, reply);
                break;
            case 5: // a replay
                Entry entry = find(board(params), (String) params.get(ARG1));
                if (entry == null)
                    code = FAILED;
                else
                    reply.put(DATA, entry.replay);
                break;
            case 6: // upload a time
                if (session == null)
                    code = FAILED;
                else
                    upload(board(params), session.name, ((Long) params.get(ARG1)).longValue(), (byte[]) params.get(ARG2));
                break;
            case 42: // ping
                if (session == null)
                    code = FAILED;
                break;
            default:
                code = FAILED;
        }
        if (code == 0 && (type == 13 || type == 19)) {
            String token = UUID.randomUUID().toString();
            session = new Session((String) params.get(NAME));
            for (String text : news) {
                Hashtable<Object, Object> event = new Hashtable<>();
                event.put("Code", key(114));
                event.put(NEWS_TEXT, text);
                session.events.add(event);
            }
            sessions.put(token, session);
            reply.put(TOKEN, token.getBytes(StandardCharsets.UTF_8));
        }
        // a session's events come with any reply to it; a ping is always answered with the list
        if (session != null || type == 42) {
            reply.put(EVENTS, session == null ? new Vector<Object>() : session.events);
            if (session != null)
                session.events = new Vector<>();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeByte(type);
        out.writeShort(code);
        RouterConnection.write(out, reply);
        exchange.sendResponseHeaders(200, body.size());
        exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
    }

    /** 101 unknown name, 119 wrong password. */
    private short login(String name, String password) {
        if (!passwords.containsKey(name))
            return 101;
        return passwords.get(name).equals(password) ? 0 : (short) 119;
    }

    /** 117 a name of anything but letters and digits, 103 a password under 4 characters, 102 name taken. */
    private short register(String name, String password) {
        if (!name.matches("[\\p{L}\\p{Nd}]+"))
            return 117;
        if (password.length() < 4)
            return 103;
        if (passwords.containsKey(name))
            return 102;
        passwords.put(name, password);
        return 0;
    }

    /** Keeps the user's best time on the board. */
    private void upload(List<Entry> board, String user, long time, byte[] replay) {
        int rank = rank(board, user);
        if (rank > 0 && board.get(rank - 1).time <= time)
            return;
        if (rank > 0)
            board.remove(rank - 1);
        int i = 0;
        while (i < board.size() && board.get(i).time <= time)
            i++;
        board.add(i, new Entry(String.valueOf(++lastEntryId), user, time, replay));
    }

    /**
     * Key 46: id, rank, user and time of at most 10 entries. Around the user (34): ranks from
     * the user's plus the first argument to the user's plus the second, 114 if the user has no
     * entry; else (48): ranks from the first argument (at least 1) to the second.
     */
    private short list(byte type, Hashtable<?, ?> params, Hashtable<Object, Object> reply) {
        List<Entry> board = board(params);
        int from = ((Integer) params.get(ARG1)).intValue();
        int to = ((Integer) params.get(ARG2)).intValue();
        if (type == 34) {
            int rank = rank(board, (String) params.get(NAME));
            if (rank == 0)
                return 114;
            from += rank;
            to += rank;
        }
        from = Math.max(from, 1);
        to = Math.min(Math.min(board.size(), to), from - 1 + MAX_ENTRIES);
        List<String> fields = new ArrayList<>();
        for (int rank = from; rank <= to; rank++) {
            Entry entry = board.get(rank - 1);
            fields.add(entry.id);
            fields.add(String.valueOf(rank));
            fields.add(entry.user);
            fields.add(String.valueOf(entry.time));
        }
        reply.put(ENTRIES, fields.toArray(new String[0]));
        return 0;
    }

    /** 1-based, 0 if the user has no entry. */
    private static int rank(List<Entry> board, String user) {
        for (int i = 0; i < board.size(); i++)
            if (board.get(i).user.equals(user))
                return i + 1;
        return 0;
    }

    private static Entry find(List<Entry> board, String id) {
        for (Entry entry : board)
            if (entry.id.equals(id))
                return entry;
        return null;
    }

    private List<Entry> board(Hashtable<?, ?> params) {
        return boards.computeIfAbsent((String) params.get(BOARD), k -> new ArrayList<>());
    }

    private static String token(Hashtable<?, ?> params) {
        byte[] token = (byte[]) params.get(TOKEN);
        return token == null ? null : new String(token, StandardCharsets.UTF_8);
    }

    private static Byte key(int key) {
        return Byte.valueOf((byte) key);
    }
}
