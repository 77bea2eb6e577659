/*
 * STAND-IN MONITOR CENTRE for tests and manual runs on this machine. It is not the real monitor
 * centre (a server that also commands other devices, not part of this project); it speaks only the
 * part of the link that the app's CommunicationsThread uses.
 *
 * It listens on 127.0.0.1 at the port it is given (0 = any free port), frames with KISS, runs the
 * XTEA handshake with the server key and device key it is given (plain KISS with --tls, where the
 * JVM's javax.net.ssl.keyStore settings supply the certificate), ACKs every message that asks for an
 * ACK, checks each event's registration records (callsign, domain, password) against the accounts
 * file and NAKs AUTHENTICATION when they do not match, and answers each event with the monitor state
 * that event asks for, echoing its event code. On connect it pushes the device's current state.
 * All answers are computed from what it receives and from the accounts file.
 *
 * Safety (check-in) timer: an account with a ".checkin" line gets one. A sign-on or check-in (403)
 * sets it to now + that many minutes, unless the user disabled it; a sign-off (404) clears it, but
 * a user's disable (a 132 generic change, a device setting) holds until the user enables it again.
 * A 403 with a STOP_MONITORING_TIME record (or while signed off) signs on; one without is a
 * check-in that keeps the state (ASSIST stays ASSIST) and the sign-off time. The centre never runs
 * the timer out itself: the app turns an expired timer into OVER_DUE. sendState() (the "state"
 * command) pushes the current state at any time, as a MONITOR_CHANGE.
 *
 * Command line:
 *   java -cp target/classes:target/test-classes monitorcentre.MonitorCentre PORT SERVERKEY MYKEY [ACCOUNTS] [--tls]
 * ACCOUNTS defaults to stubs/monitorcentre/accounts.properties. Commands on standard input, sent to
 * the device connected last:
 *   text FROM MESSAGE...   a text message       template   the account's escalation template and schedule
 *   locate                 a locate request     state      the current monitor state
 *   ack MODE               how to acknowledge from now on, for fault tests: ack (normal), none,
 *                          nak CODE, wrong-sequence, wrong-type
 *   quit
 */
package monitorcentre;

import com.cytetix.security.Isaac;
import com.cytetix.security.XTEA;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLServerSocketFactory;

public class MonitorCentre {
    // Message types, event codes and monitor states (the app's CalAMP_Constants)
    private static final int NULL_MESSAGE = 0, ACK_NAK = 1, UNIT_REQUEST = 7, EVENT = 129, STATE = 130, TEXT = 131,
            GENERIC_CHANGE = 132, PENDANT_RESPONSE = 133, TEMPLATE_RESPONSE = 136;
    private static final int NAK_AUTHENTICATION = 5, LOCATE_REPORT = 10;
    private static final int OFF = 2, ON = 3, ASSIST = 5, EMERGENCY = 6, HAZARD = 7;
    private static final long SAFETY_USER_DISABLED = 946684800L;
    private static final int FEND = 0xC0, FESC = 0xDB, TFEND = 0xDC, TFESC = 0xDD;

    private final int requestedPort;
    private final String serverKey;
    private final String myKey;
    private final Properties accounts;
    private final boolean tls;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, DeviceState> devices = new HashMap<>();
    private final Map<String, String[]> templates = new HashMap<>();
    private final List<Integer> eventCodes = new ArrayList<>();
    private final List<Session> sessions = new ArrayList<>();
    private ServerSocket serverSocket;
    private volatile boolean verbose;
    private volatile String acknowledge = "ack";

    /** State of one device as this centre sees it; times are epoch seconds, 0 = not used. */
    private static class DeviceState {
        int state = OFF;
        long safetyTime, hazardTime, monitoringOffTime;
    }

    public MonitorCentre(int port, String serverKey, String myKey, Properties accounts, boolean tls) {
        this.requestedPort = port;
        this.serverKey = serverKey;
        this.myKey = myKey;
        this.accounts = accounts;
        this.tls = tls;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: MonitorCentre PORT SERVERKEY MYKEY [ACCOUNTS] [--tls]");
            System.exit(2);
        }
        boolean tls = args[args.length - 1].equals("--tls");
        int count = tls ? args.length - 1 : args.length;
        MonitorCentre centre = new MonitorCentre(Integer.parseInt(args[0]), args[1], args[2],
                loadAccounts(count > 3 ? args[3] : "stubs/monitorcentre/accounts.properties"), tls);
        centre.verbose = true;
        System.out.println("monitor centre stand-in listening on 127.0.0.1:" + centre.start());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] word = line.trim().split("\\s+", 3);
            boolean sent = word[0].equals("text") && word.length == 3 ? centre.sendText(word[1], word[2])
                    : word[0].equals("template") ? centre.sendTemplate()
                    : word[0].equals("locate") ? centre.sendLocate()
                    : word[0].equals("ack") && word.length > 1 ? centre.setAcknowledge(line.trim().substring(4))
                    : word[0].equals("state") && centre.sendState();
            System.out.println(sent ? "ok" : "refused (unknown command, no device linked, or no account seen yet)");
        }
        centre.stop();
    }

    public static Properties loadAccounts(String file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    /** The registration password the app sends: ISAAC hash of CALLSIGN@DOMAIN@password, base64. */
    public static String registrationPassword(String callsign, String domain, String password) {
        byte[] hash = new byte[8];
        Isaac.GenerateIssacHash(callsign.toUpperCase() + "@" + domain.toUpperCase() + "@" + password, hash, hash.length);
        return Base64.getEncoder().withoutPadding().encodeToString(hash);
    }

    /** Starts listening and returns the port. */
    public synchronized int start() throws IOException {
        serverSocket = tls ? SSLServerSocketFactory.getDefault().createServerSocket() : new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        Thread acceptor = new Thread(this::acceptLoop, "monitorcentre-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    public synchronized int getPort() { return serverSocket.getLocalPort(); }

    /** Stops listening and drops every link. */
    public synchronized void stop() {
        close(serverSocket);
        for (Session session : sessions)
            close(session.socket);
        sessions.clear();
    }

    public boolean sendText(String from, String text) {
        Session session = current();
        if (session == null)
            return false;
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        part(payload, 1, int32(System.currentTimeMillis() / 1000));
        part(payload, 2, from.getBytes(StandardCharsets.ISO_8859_1));
        part(payload, 3, text.getBytes(StandardCharsets.ISO_8859_1));
        return session.send(1, TEXT, session.nextSequence(), payload.toByteArray());
    }

    public boolean sendLocate() {
        Session session = current();
        return session != null && session.send(1, UNIT_REQUEST, session.nextSequence(), new byte[]{LOCATE_REPORT});
    }

    public boolean sendState() {
        Session session = current();
        return session != null && session.sendState(414);
    }

    /** Sends the escalation template of the account last seen on the current link. */
    public boolean sendTemplate() {
        Session session = current();
        return session != null && session.sendTemplate();
    }

    /**
     * How every later ACK goes out: "ack" as received, "none" (not sent), "nak CODE" (NAK instead
     * of ACK), "wrong-sequence" or "wrong-type" (names another message). NAKs the accounts check
     * gives are sent as they are. A NAKed or unanswered event or change leaves the state as it was.
     */
    public boolean setAcknowledge(String mode) {
        if (!mode.matches("ack|none|nak \\d+|wrong-sequence|wrong-type"))
            return false;
        acknowledge = mode;
        return true;
    }

    /** Waits until an event with this code has been accepted. */
    public synchronized boolean awaitEvent(int eventCode, long timeoutMillis) throws InterruptedException {
        long limit = System.currentTimeMillis() + timeoutMillis;
        while (!eventCodes.contains(eventCode)) {
            long wait = limit - System.currentTimeMillis();
            if (wait <= 0)
                return false;
            wait(wait);
        }
        return true;
    }

    public synchronized List<Integer> getEventCodes() { return new ArrayList<>(eventCodes); }

    private synchronized Session current() {
        return sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                Session session = new Session(socket);
                synchronized (this) {
                    sessions.add(session);
                }
                Thread thread = new Thread(session, "monitorcentre-link");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private void log(String text) {
        if (verbose)
            System.out.println(text);
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException ignored) {
        }
    }

    //------------------------------------------------------------------------------------------------------------
    // One link to one device
    //------------------------------------------------------------------------------------------------------------
    private class Session implements Runnable {
        final Socket socket;
        XTEA session;           // null: plain KISS (TLS)
        byte[] header;          // options header naming the device, echoed on every frame
        String deviceId;
        String account;
        int sequence;

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                InputStream in = socket.getInputStream();
                if (!tls && !handshake(readFrame(in)))
                    return;
                for (byte[] frame; (frame = readFrame(in)) != null; ) {
                    if (session != null && (frame = session.CAMS911Decrypt(frame)) == null)
                        break;
                    handleFrame(frame);
                }
            } catch (IOException e) {
                // link dropped
            } finally {
                close(socket);
                synchronized (MonitorCentre.this) {
                    sessions.remove(this);
                }
                log("link closed " + (deviceId != null ? deviceId : ""));
            }
        }

        /** Reads the 13 byte startup packet under the server key and answers with a session key under the device key. */
        private boolean handshake(byte[] frame) throws IOException {
            byte[] startup = (frame == null) ? null : new XTEA(serverKey).CAMS911Decrypt(frame);
            if (startup == null || startup.length != 13) {
                log("handshake refused: startup packet does not decrypt with the server key");
                return false;
            }
            long serial = (le32(startup, 0) & 0xFFFFFFFFL) | ((long) le32(startup, 4) << 32);
            deviceId = new BigInteger(Long.toUnsignedString(serial)).toString();
            header = optionsHeader(deviceId, startup[8]);
            byte[] key = new byte[32];
            random.nextBytes(key);
            write(kiss(new XTEA(myKey).CAMS911Encrypt(key)));
            session = new XTEA(key);
            log("link up, device " + deviceId + " type " + startup[8]);
            return sendState(414);
        }

        private void handleFrame(byte[] f) {
            if (f.length < 5 || (f[0] & 0x80) == 0)
                return;             // no device id
            int pos = 1;
            for (int bit = 0; bit < 7 && pos < f.length; bit++)
                if ((f[0] & (1 << bit)) != 0)
                    pos += (f[pos] & 0xFF) + 1;
            if (pos + 4 > f.length)
                return;
            if (header == null) {
                header = java.util.Arrays.copyOf(f, pos);
                deviceId = java.util.HexFormat.of().formatHex(header);
                sendState(414);
            }
            int service = f[pos], type = f[pos + 1] & 0xFF, seq = u16(f, pos + 2);
            byte[] payload = java.util.Arrays.copyOfRange(f, pos + 4, f.length);
            if (type == EVENT && payload.length >= 36)
                event(service, seq, payload);
            else if (type == GENERIC_CHANGE)
                genericChange(service, seq, payload);
            else if (service == 1)
                ack(seq, type, 0);
            if (type != ACK_NAK)
                log("rx type " + type + " seq " + seq);
        }

        private void event(int service, int seq, byte[] p) {
            int code = u16(p, 34);
            Map<Integer, byte[]> records = new HashMap<>();
            for (int pos = 36; pos + 4 <= p.length; pos += 4 + u16(p, pos + 2))
                records.put(u16(p, pos), java.util.Arrays.copyOfRange(p, pos + 4, Math.min(p.length, pos + 4 + u16(p, pos + 2))));
            String callsign = text(records.get(1)), domain = text(records.get(9));
            String password = accounts.getProperty(callsign + "@" + domain);
            if (password == null || !registrationPassword(callsign, domain, password).equals(text(records.get(11)))) {
                log("event " + code + " from " + callsign + "@" + domain + ": NAK AUTHENTICATION");
                if (service == 1)
                    ack(seq, EVENT, NAK_AUTHENTICATION);
                return;
            }
            account = callsign + "@" + domain;
            boolean acknowledged = service != 1 || ack(seq, EVENT, 0);
            log("event " + code + " from " + account + " at " + (int32(p, 8) / 1e7) + "," + (int32(p, 12) / 1e7));
            synchronized (MonitorCentre.this) {
                eventCodes.add(code);
                MonitorCentre.this.notifyAll();
            }
            if (!acknowledged)
                return;     // a NAKed or unanswered event changes nothing

            DeviceState state = state();
            long now = System.currentTimeMillis() / 1000;
            switch (code) {
                case 401:   // heartbeat and position update: acknowledged only
                case 402:
                    return;
                case 403:
                    if (records.containsKey(4) || state.state == OFF) {
                        state.state = ON;
                        state.monitoringOffTime = records.containsKey(4) ? int32(records.get(4), 0) & 0xFFFFFFFFL : 0;
                    }
                    if (state.safetyTime != SAFETY_USER_DISABLED)
                        state.safetyTime = checkInTime(account, now);
                    break;
                case 404:
                    state.state = OFF;
                    state.monitoringOffTime = 0;
                    state.hazardTime = 0;
                    if (state.safetyTime != SAFETY_USER_DISABLED)
                        state.safetyTime = 0;
                    break;
                case 405:
                case 409:
                    state.state = ASSIST;
                    break;
                case 407:
                    state.state = EMERGENCY;
                    break;
                case 410:
                    state.state = HAZARD;
                    state.hazardTime = now + 60L * (records.containsKey(5) ? u16(records.get(5), 0) : 0);
                    break;
                case 406:
                case 408:
                case 411:
                    state.state = (state.monitoringOffTime != 0) ? ON : OFF;
                    state.hazardTime = 0;
                    break;
                case 419:
                    pendantResponse(seq, text(records.get(15)));
                    break;
                case 420:
                    sendTemplate();
                    return;
                case 421:
                    if (records.containsKey(17) && records.containsKey(18) && records.containsKey(19))
                        templates.put(account, new String[]{text(records.get(17)), text(records.get(18)), text(records.get(19))});
                    break;
                default:    // 400 request state and the rest: the current state
                    break;
            }
            sendState(code);
        }

        /** 132: "CALLSIGN@DOMAIN", one record, safety timer control 1 = enabled. */
        private void genericChange(int service, int seq, byte[] p) {
            int idLength = (p.length >= 2) ? u16(p, 0) : -1;
            String id = (idLength >= 0 && p.length >= 2 + idLength + 9) ? new String(p, 2, idLength, StandardCharsets.ISO_8859_1) : null;
            if (id == null || !accounts.containsKey(id)) {
                if (service == 1)
                    ack(seq, GENERIC_CHANGE, NAK_AUTHENTICATION);
                return;
            }
            if (service == 1 && !ack(seq, GENERIC_CHANGE, 0))
                return;     // a NAKed or unanswered change changes nothing
            DeviceState state = state();
            boolean signedOn = state.state != OFF;
            state.safetyTime = (p[p.length - 1] == 0) ? SAFETY_USER_DISABLED
                    : signedOn ? checkInTime(id, System.currentTimeMillis() / 1000) : 0;
            sendState(GENERIC_CHANGE);
        }

        /** When the account's next check-in falls due (epoch s), or 0 if its accounts line gives it no safety timer. */
        private long checkInTime(String account, long now) {
            long minutes = Long.parseLong(accounts.getProperty(account + ".checkin", "0").trim());
            return (minutes > 0) ? now + 60 * minutes : 0;
        }

        private DeviceState state() {
            synchronized (devices) {
                return devices.computeIfAbsent(deviceId, k -> new DeviceState());
            }
        }

        boolean sendState(int eventCode) {
            DeviceState state = state();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(0x01);                      // parameter write
            b.writeBytes(new byte[]{0x27, 0x0F, 0x00, 0x13});  // id 9999, 19 bytes
            b.write(0xFF);
            b.write(state.state);
            b.writeBytes(new byte[]{(byte) (eventCode >> 8), (byte) eventCode, 0, 0});
            b.writeBytes(int32(state.safetyTime));
            b.writeBytes(int32(state.hazardTime));
            b.writeBytes(int32(state.monitoringOffTime));
            b.writeBytes(new byte[]{0, 0, 0, 0, 0});          // monitor accepts 0, 4 trailing bytes
            return send(1, STATE, nextSequence(), b.toByteArray());
        }

        boolean sendTemplate() {
            if (account == null)
                return false;
            String[] contacts = templates.get(account);
            if (contacts == null) {
                String names = accounts.getProperty(account + ".contacts");
                String[] name = (names == null) ? new String[0] : names.split("\\s*,\\s*");
                if (name.length < 3)
                    return false;
                contacts = new String[3];
                for (int i = 0; i < 3; i++)
                    contacts[i] = "<ContactInfo><Name>" + name[i] + "</Name></ContactInfo>";
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(0xFF);
            String schedule = accounts.getProperty(account + ".schedule", "");
            for (String element : new String[]{contacts[0], contacts[1], contacts[2], schedule, account}) {
                byte[] bytes = element.getBytes(StandardCharsets.ISO_8859_1);
                body.writeBytes(new byte[]{(byte) (bytes.length >> 8), (byte) bytes.length});
                body.writeBytes(bytes);
            }
            int length = body.size();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.writeBytes(new byte[]{0x01, 0x27, 0x0F, (byte) (length >> 8), (byte) length});
            b.writeBytes(body.toByteArray());
            b.writeBytes(new byte[4]);
            return send(1, TEMPLATE_RESPONSE, nextSequence(), b.toByteArray());
        }

        private void pendantResponse(int eventSequence, String pendantId) {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            part(payload, 1, new byte[]{(byte) (eventSequence >> 8), (byte) eventSequence});
            part(payload, 2, pendantId.getBytes(StandardCharsets.ISO_8859_1));
            part(payload, 3, new byte[]{0});
            send(1, PENDANT_RESPONSE, nextSequence(), payload.toByteArray());
        }

        /** ACK (code 0) or NAK: the header carries the acknowledged sequence number. True when an ACK went out. */
        private boolean ack(int seq, int type, int code) {
            String mode = acknowledge;
            if (mode.equals("none"))
                return false;
            if (mode.startsWith("nak ") && code == 0)
                code = Integer.parseInt(mode.substring(4));
            if (mode.equals("wrong-sequence"))
                seq = (seq % 0xFFFF) + 1;
            if (mode.equals("wrong-type"))
                type = (type == EVENT) ? GENERIC_CHANGE : EVENT;
            send(0, ACK_NAK, seq, new byte[]{(byte) type, (byte) code, 0, 1, 0, 0});
            return code == 0;
        }

        synchronized int nextSequence() {
            sequence = (sequence % 0xFFFF) + 1;
            return sequence;
        }

        boolean send(int service, int type, int seq, byte[] payload) {
            if (header == null)
                return false;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.writeBytes(header);
            b.writeBytes(new byte[]{(byte) service, (byte) type, (byte) (seq >> 8), (byte) seq});
            b.writeBytes(payload);
            byte[] frame = b.toByteArray();
            try {
                write(kiss(session != null ? session.CAMS911Encrypt(frame) : frame));
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        private synchronized void write(byte[] bytes) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            out.flush();
        }
    }

    //------------------------------------------------------------------------------------------------------------
    // Encoding
    //------------------------------------------------------------------------------------------------------------
    /** Reads one KISS frame, or null at the end of the stream. Empty frames are skipped. */
    private static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean escape = false;
        for (int c; (c = in.read()) >= 0; ) {
            if (c == FEND) {
                if (frame.size() > 0)
                    return frame.toByteArray();
            } else if (escape) {
                frame.write(c == TFEND ? FEND : c == TFESC ? FESC : c);
                escape = false;
            } else if (c == FESC) {
                escape = true;
            } else {
                frame.write(c);
            }
        }
        return null;
    }

    private static byte[] kiss(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FEND);
        for (byte d : data) {
            int c = d & 0xFF;
            if (c == FEND || c == FESC) {
                out.write(FESC);
                out.write(c == FEND ? TFEND : TFESC);
            } else {
                out.write(c);
            }
        }
        out.write(FEND);
        return out.toByteArray();
    }

    /** Options header: ID and type present, the ID in BCD (high nibble first, 0xF pads). */
    private static byte[] optionsHeader(String id, int type) {
        int n = (id.length() + 1) / 2;
        byte[] h = new byte[n + 4];
        h[0] = (byte) 0x83;
        h[1] = (byte) n;
        for (int i = 0; i < id.length(); i++)
            h[2 + i / 2] |= (byte) ((id.charAt(i) - '0') << ((i % 2 == 0) ? 4 : 0));
        if (id.length() % 2 != 0)
            h[1 + n] |= 0x0F;
        h[n + 2] = 1;
        h[n + 3] = (byte) type;
        return h;
    }

    private static void part(ByteArrayOutputStream out, int key, byte[] value) {
        out.writeBytes(new byte[]{(byte) (key >> 8), (byte) key, (byte) (value.length >> 8), (byte) value.length});
        out.writeBytes(value);
    }

    private static int u16(byte[] b, int off) { return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF); }

    private static int int32(byte[] b, int off) { return (u16(b, off) << 16) | u16(b, off + 2); }

    private static int le32(byte[] b, int off) { return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24; }

    private static byte[] int32(long v) { return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}; }

    private static String text(byte[] b) { return (b == null) ? "" : new String(b, StandardCharsets.ISO_8859_1); }
}
