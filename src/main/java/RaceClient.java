/*
 * Wraps a RouterClient for the race game's online features: logging in or registering, joining a
 * room and fetching its stored data, uploading results, and reading leaderboard entries into table
 * rows for a menu. Requests go out through the RouterClient, and answers come back on the
 * ResponseListener callbacks. Those callbacks set bits in the shared flags mask and lower
 * pendingCount. pendingCount counts requests in flight, and the upload methods refuse to start
 * while it is above zero. The host must call tickPoll every frame so queued network work is
 * processed.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import app.net.client.NetworkClient;
import app.net.client.ResponseListener;
import app.net.client.RouterClient;
import game.ui.HighscoreRow;
import game.ui.Menu;

public class RaceClient implements ResponseListener {

    /**
     * tickPoll counts pollCountdown down from this value and runs NetworkClient.processQueue when
     * it drops below 1, which is once every 21 calls.
     */
    private byte pollDelay = 20;
    private byte pollCountdown = pollDelay;

    /**
     * Bit masks that are OR-ed into flags. Each is a distinct power of two, so a bit is tested
     * with & and is removed with -= only after a check that it is set, because subtracting a clear
     * bit would corrupt other bits.
     */
    public static long flagConnected = 1;
    public static long flagReady = 2;
    public static long flagSending = 4;
    public static long flagWaiting = 8;
    public static long flagResolving = 16;
    public static long flagInRoom = 32;
    public static long flagRequest = 128;
    public static long flagRetry = 256;
    public static long flagDone = 512;

    public static final String serverUrlPrefix = "cns://APP_ID-None-";
    private String serverName = "";
    private String playerName = "";
    private long lastTime = 0;
    private int retryCount = 0;
    private String roomName = "";
    private String lastMessage = "";

    /**
     * Combination of the flag bits above; 0 means idle and not connected.
     */
    public long flags = 0;
    public String resultText;
    /**
     * Requests started but not yet answered. Each sending method increments it, and onResponse,
     * onCommand, onResults and onTextStatus lower it without going below zero; resetPending forces
     * it to 0.
     */
    public int pendingCount = 0;
    /**
     * Flat leaderboard array filled by onResults, four strings per entry; cleared on disconnect
     * and before each startGame request.
     */
    public String[] results = null;
    String name;
    String password;
    public RouterClient client = null;
    MIDlet midlet;
    Canvas canvas;
    String token;
    /**
     * Data from the last successful downloadReplay, kept together with currentRoom so joinRoom can
     * reuse it when the same space is asked for again.
     */
    byte[] responseData;
    String currentRoom;
    HighscoreRow[] tracks;
    Menu listener;
    private boolean awaitingStart;
    private static final byte CMD_RESULTS = (byte)114;
    /**
     * The four newest lines, oldest first; onTable shifts them up, appends the new one and sets
     * messagesReady.
     */
    public String[] messages;
    public boolean messagesReady;

    public RaceClient(MIDlet midlet, Canvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        pendingCount = 0;
        RouterClient.verbose = false;
        responseData = null;
        tracks = null;
        listener = null;
        flags = 0;
        token = null;
        // These timeouts are static, so the 600000 ms (ten minutes) applies to every
        // NetworkClient, not just this one.
        NetworkClient.slowTimeoutMillis = 600000;
        NetworkClient.requestTimeoutMillis = 600000;
        byte[] id = { 0, 0, 0, 55 };
        client = new RouterClient(
            this.midlet, serverUrlPrefix, id, "APP_ID", "APP_SECRET", this
        );

        awaitingStart = false;
        currentRoom = "";
        
        messages = new String[4];
        for (int i = 0; i < messages.length; i++) messages[i] = "";

        messagesReady = false;

    }

    public void refreshConnection() {

        // Drops every bit except flagConnected: for example flags 1|128|256 = 385 becomes 1, while
        // an unconnected client goes to 0.
        if ((flags & flagConnected) > 0) {
            flags = flagConnected;
        } else {
            flags = 0 ;
        }

    }

    public void connectRouter() {

        // Does nothing when no client exists; otherwise points the client at a fixed router
        // address.
        if (client != null) {
            client.setRouterUrl("http://test.neutron.exit-games.com/router/");
        }

    }

    public void tickPoll() {
        // With the default delay of 20, calls 1 to 20 count down to 0, and the 21st call processes
        // the queue and restarts the count.
        if (pollCountdown < 1) {
            pollCountdown = pollDelay; 
            NetworkClient.processQueue();
        } else {
            pollCountdown--;
        }
    }

    public boolean isRequesting() {
        return ( flags & flagRequest ) > 0;
    }

    public boolean hasPending() {
        return ( pendingCount > 0 );
    }
    
    public void sendMessage(long key, byte[] data) {
        // Only one request may be in flight. The upload is skipped silently when not connected or
        // when pendingCount is above zero, and the caller gets no indication.
        if (client != null && isConnected() && !hasPending()) {
            client.uploadTime(key, data, (byte)0, new String[] {}, "");
            pendingCount++;
        }
    }
    
    public void sendMessageTo(long key, byte[] data, String target) {

        if (client != null && isConnected() && !hasPending()) {
            // Unlike sendMessage, this switches the board to target before uploading.
            client.setBoard(target);
            client.uploadTime(key, data, (byte)0, new String[] {}, "");
            pendingCount++;
        }

    }

    public void joinRoom(String space, String room) {

        // flagRequest is cleared first, so callers polling isRequesting wait for the answer to
        // this join.
        if ((flags & flagRequest) > 0) flags -= flagRequest;

        // If the same space is asked for again and data is cached, flagRequest is raised at once
        // and no request is sent. Any other space, or an empty cache, clears the old data and
        // downloads anew.
        if ( currentRoom.compareTo(space) == 0 && responseData != null ) {
            flags += flagRequest;
        } else {
            if (client != null) {
                responseData = null;
                client.setBoard(room);
                client.downloadReplay(space);
                currentRoom = space;
                pendingCount++;
            }
        }
    }

    public byte[] getResponseData() {
        return responseData;
    }

    public void onResponse(int code, byte[] data) {

        // Only code 0 stores data and raises flagRequest. On any other code, responseData keeps
        // its earlier value (null after a fresh joinRoom) and flagRequest stays clear.
        if ( code == 0 ) {

            responseData = data;
            flags |= RaceClient.flagRequest;
            
        }

        // Decremented for every response, success or not, so a failed download still frees the
        // slot for the next request.
        if (pendingCount > 0) pendingCount--;
    }

    public void login(String name, String password) {

        // Messages are reset on every call, even when the login itself is skipped.
        messagesReady = false;
        for (int i = 0; i < messages.length; i++) messages[i] = "";

        // A login starts only when no other login is resolving, and only if the client is offline
        // or the name differs from the last one used. A repeat login with the same name while
        // connected does nothing.
        if (client != null && !isJoining() && ( !isConnected() || !name.equals(this.name) ) ) {

            this.name = name;
            this.password = password;

            // GameSave.language values 0 to 5 each pick a region suffix that is passed with the
            // credentials.
            switch (GameSave.language) {
                case 0: client.connect(name, password, "de-ip"); break;
                case 1: client.connect(name, password, "en-ip"); break;
                case 2: client.connect(name, password, "fr-ip"); break;
                case 3: client.connect(name, password, "it-ip"); break;
                case 4: client.connect(name, password, "es-ip"); break;
                case 5: client.connect(name, password, "tu-ip"); break;
            }

            // flagResolving routes the following onCommand results into the login handling there.
            flags |= flagResolving;
            pendingCount++;
        }

    }

    public void onClose() {
    }

    public void onCommand(int code) {

        // Command results act on login state only while a login or registration is resolving.
        if ((flags & flagResolving) > 0) {

            switch (code) {
    
                case 0:
    
                    // On code 0 the client counts as connected: resolving and retry are cleared,
                    // and the client immediately joins the lobby.
                    flags |= flagConnected;
                    flags -= flagResolving;
                    if ((flags & flagRetry) > 0) {
                        flags -= flagRetry;
                    }
                    client.joinLobby((byte) 1, (byte) 99, (byte) 1);
    
                break;
    
                // Codes 101, 102, 103, 117, 119 and 120 all end resolving and set flagRetry. They
                // differ only in which GameSave text is placed in resultText.
                case 101:
    
                    flags |= flagRetry;
                    if ((flags & flagResolving) > 0) { 
                        flags -= flagResolving;
                    }
                    resultText = GameSave.texts.getText(35);
    
                break;
    
                case 102:
    
                    flags |= flagRetry;
                    if ((flags & flagResolving) > 0) { 
                        flags -= flagResolving;
                    }
                    resultText = GameSave.texts.getText(36);
    
                break;
    
                case 103:
    
                    flags |= flagRetry;
                    flags -= flagResolving;
                    if ((flags & flagResolving) > 0) { 
                        flags -= flagResolving;
                    }
                    resultText = GameSave.texts.getText(100);
    
                break;
    
                case 117:
    
                    flags |= flagRetry;
                    if ((flags & flagResolving) != 0) { 
                        flags -= flagResolving;
                    }
                    resultText = GameSave.texts.getText(38);

                break;
    
                case 119:
    
                    flags |= flagRetry;
                    if ((flags & flagResolving) != 0) { 
                        flags -= flagResolving;
                    }
                    resultText = GameSave.texts.getText(35);
    
                break;
    
                case 120:
    
                    flags |= flagRetry;
                    if ((flags & flagResolving) > 0) { 
                        flags -= flagResolving;
                    }
                    resultText = GameSave.texts.getText(99);
    
                break;

                case 202:
    
                    // Code 202 sets flagDone and zeroes pendingCount outright, so the decrement
                    // after the switch has nothing left to do.
                    flags |= flagDone;
                    pendingCount = 0; 
    
                break;
    
            }
            
            // Any unlisted code leaves flags unchanged, so the request stays resolving, but it
            // still releases one pending slot.
            if (pendingCount > 0) {
                pendingCount--;
            }

        } else {

            // A result can arrive when nothing is resolving, for example after disconnect cleared
            // flagResolving mid-login. It then zeroes pendingCount, and a late success (code 0) is
            // answered by disconnecting.
            pendingCount = 0;
            if (code == 0) client.disconnect();
        }
    }
    
    /**
     * Unlike login, registration runs regardless of connection state or an ongoing resolve, and it
     * clears flagRetry before waiting.
     */
    public void register(String name, String password) {

        if (client != null) {

            this.name = name;
            this.password = password;

            switch (GameSave.language) {
                case 0: client.register(name, password, "de-ip"); break;
                case 1: client.register(name, password, "en-ip"); break;
                case 2: client.register(name, password, "fr-ip"); break;
                case 3: client.register(name, password, "it-ip"); break;
                case 4: client.register(name, password, "es-ip"); break;
                case 5: client.register(name, password, "tu-ip"); break;
            }

            flags |= flagResolving;
            if ((flags & flagRetry) != 0) flags -= flagRetry;
            pendingCount++;
            
        }
    }

    public void disconnect() {

        // When connected, flagConnected is removed before the disconnect request, so isConnected
        // turns false at once. When only resolving, the resolve is abandoned, and onCommand then
        // treats its later result as stale.
        if ( isConnected() && client != null ) {
            flags -= flagConnected;
            client.disconnect();
            pendingCount++;
        } else if ((flags & flagResolving) > 0) flags -= flagResolving;
        
        // Results are cleared in both cases.
        results = null;
        
    }
    
    public boolean startGame(String room, HighscoreRow[] tracks, Menu listener) {
    
        // listener and tracks are stored even when not connected. onResults later writes into
        // tracks and calls listener.setCurrent.
        this.listener = listener;
        this.tracks = tracks;

        if (client != null && isConnected()) {
            
            results = null;
            client.setBoard( room );
            // The last row of tracks is enabled up front; onResults may disable it again.
            tracks[tracks.length - 1].setEnabled(true);
            // Asks for entries around the player's name, seven on either side. onResults reads the
            // answer as groups of four strings.
            client.requestEntriesAround(name, -7, 7, "{i}$${p}$${u}$${s}", "o", 0);
            // Marks that the next code-0 results answer this request, so onResults may send a
            // follow-up.
            awaitingStart = true;
            pendingCount++;
            return true;
            
        }
        return false;
    }
    
    public void onResults(int code, String[] data) {
        long time;
        int minutes, seconds, hundredths, charCount;
        String output, name, times;

        switch (code) {
            case 0:
            
                results = data;
                
                if (results != null && tracks != null) {
                    
                    charCount = results.length;
                    // Follow-up for the first answer after startGame. With no entries, or with
                    // more than five strings where the first rank is not 1, the single entry at
                    // position 1 is also requested. In the second case the last row is disabled
                    // first.
                    if (awaitingStart) {
                        if (results.length == 0) {
                            client.requestEntries(1, 1, "{i}$${p}$${u}$${s}", "o", 0);
                            pendingCount++;
                        } else {
                            if (results.length > 5) {
                                if (Integer.parseInt(results[1]) != 1) {
                                    tracks[tracks.length - 1].setEnabled(false);
                                    client.requestEntries(1, 1, "{i}$${p}$${u}$${s}", "o", 0);
                                    pendingCount++;
                                }
                            }
                        }
                    }
                    
                    awaitingStart = false;
                    
                    // Each entry is four strings. results[i] and results[i+1] go to setRank,
                    // results[i+2] and the formatted time go to setTime, and results[i+3] is a
                    // time in milliseconds. Rows fill from the end of tracks backward, so tracks
                    // needs at least results.length / 4 rows.
                    for (int i = 0; i < charCount; i += 4) {
                        
                        time = results[i + 3].length();
                        time = Long.parseLong(results[i + 3]);
                        
                        // Example: 83456 ms gives minutes 1, seconds 83 - 60 = 23 and hundredths
                        // (83456 - 60000 - 23000) / 10 = 45, shown as 1:23.45. 61050 ms gives
                        // 1:01.05 after zero padding.
                        minutes = (int)time / 60000;
                        seconds = (int)time / 1000 - minutes * 60;
                        hundredths = (int)((time - minutes * 60000 - seconds * 1000) / 10);
                        output = "" + minutes + ":";
                        
                        if (seconds < 10){
                            output += "0" + seconds + ".";
                        }else{
                            output += "" + seconds + ".";
                        }
                        if (hundredths < 10){
                            output += "0";
                        }
                        
                        times = output += "" + hundredths;
                        
                        name = results[i + 1] + ".";
                        // Chars width of the left column
                        for (int k = results[i + 1].length(); k < 3; k++){
                            name += " ";
                        }
                        
                        output = name + " " + results[i + 2];
                        // Chars width of column with name
                        for (int k = results[i + 2].length(); k < 11; k++){
                            output += " ";
                        }
                        output += times;
                        tracks[tracks.length - 1 - i/4].setRank(results[i + 1], results[i]);
                        tracks[tracks.length - 1 - i/4].setTime(results[i + 2], times);
                    }
                }
                
            break;
            // CMD_RESULTS processes no data; it asks for entries with the arguments -1 and 7.
            case CMD_RESULTS:

                client.requestEntries(-1, 7, "{i}$${p}$${u}$${s}", "o", 0);
                pendingCount++;

            break;
        }
        
        // setCurrent(2) runs after every results callback, whatever the code, so listener must
        // already have been set by startGame.
        listener.setCurrent(2);
        if (pendingCount > 0) pendingCount--;
        
    }

    public void onFlag(int code, boolean b) {
    }

    public void onPacket(int code, byte a, byte b, String[] messages, byte[] data) {
    }

    public void onText(int code, String retorno, byte b) {
    }

    public void onStatus(int type) {
    }

    public void onTable(int code, Hashtable table) {

        String output = "";
        Enumeration e = table.keys();

        switch (code) {
            case CMD_RESULTS:

                // Messages scroll by one line: each entry shifts up one slot, dropping the oldest.
                // The value stored under key byte 11 goes in the last slot, and a missing key
                // leaves null there.
                for (int i = 1; i < messages.length; i++) { // removes top to make room
                    messages[i - 1] = messages[i];
                }
                messages[messages.length - 1] = (String) table.get(new Byte((byte) 11));
                messagesReady = true;

            break;
            default:

                while(e.hasMoreElements()){
                    String n = (String) e.nextElement();
                }

            break;
        }
    }

    public void onShort(int code, short s) {
    }
    
    public void onList(int code, String[] data) {
        
    }
    
    public void onEvent(int code) {

    }
    
    public void onStrings(int code, String[] data) {
        
    }
    
    public void onPair(int code, int n) {
        
    }

    public void resetPending(int code) {
        // Clears all pending requests, whatever code is passed.
        pendingCount = 0;
    }

    public void onAction(int action, int n) {

        switch (action) {

            // 202 sets flagDone as in onCommand, but without requiring a resolve; 200 disables the
            // client.
            case 202:
                if ((flags & flagDone) == 0) {
                    flags |= flagDone;
                }
            break; 
            case 200: // disable
                client.setEnabled(false);
            break;
        }
    }

    public void onRequest(int requestType) {

        switch (requestType) {
            case 0:
                // Request type 0 clears the client's pending queue; pendingCount is not touched.
                client.pendingQueue.clear();
            break;
        }
    }

    public void onChar(int c) {
    }
    
    public void onBytes(byte[] data) {
    }

    public void onNew(int code) {
    }
    
    public void onTick(int data) {
    }
    
    public void onTextStatus(int code, String message) {
        // Text status callbacks only release a pending slot.
        if (pendingCount > 0) pendingCount--;
    }

    public void onIntPair(int code, int n) {
    }

    public void onSwitch(int code) {
    }

    public void onDo(int code) {
    }

    public boolean isConnected() {
        if ( ( flags & flagConnected ) == 0 ) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isJoining() {
        if ( ( flags & flagResolving ) == 0 ) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isInGame() {
        if ( ( flags & flagInRoom ) == 0 ) {
            return false;
        } else {
            return true;
        }    
    }

    public void finishGame() {
        // processQueue is called right after closeConnection, so the work runs now rather than on
        // a later tickPoll.
        NetworkClient.closeConnection();
        NetworkClient.processQueue();
    }

}
