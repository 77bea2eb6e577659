/*
 * Runs the monitor-centre link on its own thread. run() switches between connecting (socket,
 * optional TLS, then the key handshake) and reading (receive feeds each byte to the packet layer,
 * whose callbacks reach the parser and ReceivedAckNak). After each pass serviceTransmit starts,
 * resends or fails the single pending message. Other threads only queue messages, read state
 * snapshots or set flags: the transmit queue is guarded by its own monitor, and the shared
 * counters live in communicationsState. A non-null teaPacket marks a usable link, and closeLink
 * clears it with the streams and schedules the next connect; stopping needs StopFlag set before
 * interrupt(), because the loop ends only on the flag.
 */
package com.cytetix.calamp;

import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import com.cytetix.calamp.CalAMP_Constants.ACK_NAK_TYPE;
import com.cytetix.calamp.CalAMP_Constants.ALONE_MESSAGE_TYPE;
import com.cytetix.calamp.CalAMP_Constants.EVENT_CODE_TYPE;
import com.cytetix.calamp.CalAMP_Constants.MESSAGE_TYPE;
import com.cytetix.calamp.CommunicationsState.Status;
import com.cytetix.common.DeviceUID;
import com.cytetix.configuration.CommunicationsOptions;
import com.cytetix.configuration.CredentialOptions;
import com.cytetix.configuration.LocationOptions;
import com.cytetix.location.LocationPosition;
import com.cytetix.location.LocationQuality;
import com.cytetix.safetylink.R;
import com.cytetix.security.TEAPacket;
import com.cytetix.security.TeaPacketCallback;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Link to the monitor centre: a TCP connection (TLS when UseTLS is set) carrying KISS framed
 * CalAMP messages, XTEA encrypted after the TEAPacket handshake (plain KISS inside TLS).
 * Queued messages go out one at a time; each waits ResponseTimeout for the ACK/NAK that carries
 * its sequence number and type, and is sent again up to RetryToFail times. Attempts made while the
 * link is down count too, so a send fails after the same time whether or not the server answers.
 * Everything runs on this thread: the socket is read with a short timeout and the timers are
 * serviced between reads. A lost link is opened again after ResponseTimeout.
 */
public class CommunicationsThread extends Thread implements TeaPacketCallback, CalAMP_RxPacketCallback {
    private static final String ThreadName = "slCommunicationsThread";
    /**
     * At 100 ms, a read with nothing waiting returns through a timeout, so the timers and the stop
     * flag are checked about ten times a second.
     */
    private static final int POLL_INTERVAL = 100;       // socket read timeout, milliseconds
    /**
     * Used as a modulus in serviceTransmit, so sequence numbers run from 1 to 0xFFFF and then wrap
     * back to 1.
     */
    private static final int SEQUENCE_LIMIT = 0x10000;  // sequence numbers are 16 bits, 0 unused

    /**
     * The only way to end run(); it must be set before interrupt(), otherwise the closed socket is
     * handled as a lost link and the link is reopened after ResponseTimeout.
     */
    public AtomicBoolean StopFlag = new AtomicBoolean(false);

    /**
     * Set once by the constructor when every required setting loaded; the tests check it through
     * getLoadedFlag before starting the thread.
     */
    private final AtomicBoolean configurationLoaded = new AtomicBoolean(false);
    private final Context applicationContext;
    private final CommunicationsThreadCallback callbackToService;
    /**
     * Live status and counters shared with other threads; the service is given snapshots built
     * from it rather than the object itself.
     */
    private final CommunicationsState communicationsState = new CommunicationsState();

    // Settings, index 0 primary and 1 secondary server
    private final String[] serverName = new String[2];
    /**
     * Host to connect to for each index; an empty secondary entry turns off switching between
     * servers after a failed connect.
     */
    private final String[] serverDNS = new String[2];
    private final int[] serverPort = new int[2];
    private boolean useTLS;
    private String tlsCommonName;
    /**
     * Number of resends allowed after the first attempt before a message fails, so 0 means a
     * single attempt.
     */
    private int retryToFail;
    /**
     * Milliseconds to wait for an ACK, for the handshake reply, and between connection attempts.
     */
    private long responseTimeout;
    /**
     * Idle time without any write before a null message is queued to test the link.
     */
    private long keepAliveInterval;
    /**
     * Spacing of automatic position reports on an idle link while reports are enabled.
     */
    private long reportRate;
    private String serverKey;
    private String myKey;
    private BigInteger deviceIdBig;
    private DeviceUID.DEVICE_ID_TYPE deviceIdType;
    private CalAMP_OptionsHeader optionsHeader;

    // Link, used by this thread only; interrupt() closes the socket to break a blocking call
    private volatile Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Non-null only while a link has completed its handshake; run() reads when it is set and tries
     * to connect when it is null.
     */
    private TEAPacket teaPacket;
    private CalAMP_RxParser rxParser;
    /**
     * Earliest time for the next connection attempt; both run() and closeLink push it
     * ResponseTimeout ahead.
     */
    private long nextConnectTime;

    // Transmission
    private final LinkedList<CalAMP_EventBasic> transmitQueue = new LinkedList<>();
    /**
     * Reused for every outgoing message, which is why send copies out just the built length.
     */
    private final byte[] buildBuffer = new byte[CalAMP_Constants.MAXIMUM_RAW_BUFFER_SIZE];
    /**
     * The one message awaiting an ACK, or null; volatile because queueMessage reads it from other
     * threads to count pending messages.
     */
    private volatile CalAMP_EventBasic pendingMessage;
    private int pendingSequence;
    /**
     * Resends made so far for the pending message, compared against retryToFail.
     */
    private int pendingRetries;
    /**
     * Time of the latest attempt, whether or not it was written to a link; it drives both resend
     * timing and ACK latency.
     */
    private long pendingSendTime;
    /**
     * Time of the last write of any message, including ACKs sent to the server; keep-alives
     * measure idle time from it.
     */
    private long lastTransmitTime;
    /**
     * Set whenever a position report is queued; the next automatic report is due reportRate after
     * it.
     */
    private volatile long lastLocationReportTime;

    // Location
    private final AtomicReference<LocationPosition> lastLocation = new AtomicReference<>();
    /**
     * Location of the most recent message taken for sending that carried one.
     */
    private final AtomicReference<LocationPosition> lastUsedLocation = new AtomicReference<>();
    /**
     * Switches the automatic position report on idle links on or off.
     */
    private final AtomicBoolean locationReportEnabled = new AtomicBoolean(false);

    //------------------------------------------------------------------------------------------------------------
    // Implementation
    //------------------------------------------------------------------------------------------------------------
    public CommunicationsThread(Context appContext, CommunicationsThreadCallback callback) {
        // Settings are loaded at once; a null context or any missing required setting leaves the
        // loaded flag false and reports FAILED through the callback on the caller's thread.
        super.setName(ThreadName);
        this.applicationContext = appContext;
        this.callbackToService = callback;

        // Load Preferences
        if (appContext != null && loadPreferences())
            configurationLoaded.set(true);
        else
            setStatus(Status.FAILED, "Bad Preference(s)");
    }

    /**
     * Static so the two notification ids can be cancelled without an instance.
     */
    public static void clearAllNotifications(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(R.integer.notificationSafetyLinkBadSVRID);
        mNotificationManager.cancel(R.integer.notificationSafetyLinkBadMONID);
    }

    public boolean getLoadedFlag() { return configurationLoaded.get(); }

    /**
     * Returns a new CommunicationsState built from the live one, so the caller gets a snapshot.
     */
    public CommunicationsState requestState() { return new CommunicationsState(communicationsState); }

    /**
     * Pushes a fresh snapshot to the service; it is also called after every transmit result.
     */
    public void requestStateReport() {
        if (callbackToService != null)
            callbackToService.reportingState(new CommunicationsState(communicationsState));
    }

    public LocationPosition getLastUsedLocation() { return lastUsedLocation.get(); }

    /**
     * Null positions are ignored, so the last known position stays in use.
     */
    public void updateLocation(LocationPosition position, LocationQuality quality) {
        if (position != null)
            lastLocation.set(position);
    }

    public void enableLocationReport(boolean enable) { locationReportEnabled.set(enable); }

    /**
     * Queues a position report behind waiting messages and restarts the report-rate interval. It
     * is called on this thread by serviceTransmit and SignalService, and may be called from
     * others.
     */
    public void forceLocationReport() {
        lastLocationReportTime = System.currentTimeMillis();
        queueMessage(new CalAMP_EventReport(EVENT_CODE_TYPE.POSITION_UPDATE, lastLocation.get(), (byte[][]) null, true, applicationContext), false);
    }

    /**
     * Queues the message for sending; the result is reported through reportingTransmitResult with
     * this messageId. An event queued during an outage is marked historic.
     */
    public void requestTransmission(CalAMP_EventBasic message, int messageId) {
        // A null message is dropped without any result being reported.
        if (message == null)
            return;
        message.setMessageId(messageId);
        // outageStart is non-zero from a lost link until the next ACK, so events raised while the
        // centre cannot be reached are flagged historic.
        if (communicationsState.outageStart.get() != 0)
            message.setHistoric();
        queueMessage(message, false);
    }

    @Override
    public void interrupt() {
        // Closing the socket makes a blocked connect or read throw, so the loop gets back to its
        // StopFlag check; the interrupt alone would only wake a sleep.
        super.interrupt();
        closeSocket();
    }

    public void run() {
        // Index of the server to try next: 0 is the primary, 1 the secondary.
        int server = 0;
        while (!StopFlag.get()) {
            try {
                // With a finished handshake it reads; otherwise it connects once the retry time
                // has come, and sleeps one poll in between.
                if (teaPacket != null) {
                    receive();
                } else if (System.currentTimeMillis() >= nextConnectTime) {
                    // Set before the attempt, so a failed attempt waits ResponseTimeout before the
                    // next one.
                    nextConnectTime = System.currentTimeMillis() + responseTimeout;
                    try {
                        connect(server);
                    } catch (IOException | GeneralSecurityException e) {
                        // Only connection failures switch servers; a link that drops after
                        // connecting is retried on the same server.
                        if (serverDNS[1].length() > 0)
                            server ^= 1;    // the next attempt goes to the other server
                        throw e;
                    }
                } else {
                    Thread.sleep(POLL_INTERVAL);
                }
                // Runs after every pass that did not throw, so the timers are checked about every
                // POLL_INTERVAL even with no traffic or no link.
                serviceTransmit(System.currentTimeMillis());
            } catch (IOException | GeneralSecurityException e) {
                // A failure caused by the stop closing the socket ends the loop instead of being
                // reported as a lost link.
                if (StopFlag.get())
                    break;
                // RESTARTING when an established link dropped; before the handshake completes, a
                // GeneralSecurityException gives ACCESS_DENIED and anything else gives FAILED.
                Status status = (teaPacket != null) ? Status.RESTARTING
                        : (e instanceof GeneralSecurityException) ? Status.ACCESS_DENIED : Status.FAILED;
                closeLink(status, (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName());
            } catch (InterruptedException e) {
                // StopFlag decides
            }
        }

        // On the way out, everything left is failed so the service is not left waiting for
        // results.
        setStatus(Status.STOPPING, "Shutting down");
        closeSocket();
        teaPacket = null;
        // Only the service's own messages get a result; one that is cut short by the stop fails.
        do {
            // The do-while handles the pending message first, then pulls each queued one into
            // pendingMessage so transmitFailed can report it. Messages with a negative id, such as
            // keep-alives (id -1 in the tests), are dropped without a result.
            if (pendingMessage != null && pendingMessage.getMessageId() >= 0)
                transmitFailed("Communications stopped");
        } while ((pendingMessage = nextQueued()) != null);
        setStatus(Status.STOPPED, "Stopped");
    }

    //------------------------------------------------------------------------------------------------------------
    // Link
    //------------------------------------------------------------------------------------------------------------
    private boolean loadPreferences() {
        try {
            CommunicationsOptions communicationsOptions = new CommunicationsOptions(applicationContext);
            CredentialOptions credentialOptions = new CredentialOptions(applicationContext);

            // Names and hosts are trimmed, so blank values count as missing.
            serverName[0] = communicationsOptions.getString(CommunicationsOptions.Options.PrimaryServerName, "").trim();
            serverDNS[0] = communicationsOptions.getString(CommunicationsOptions.Options.PrimaryServerDNS, "").trim();
            serverPort[0] = communicationsOptions.getInt(CommunicationsOptions.Options.PrimaryServerPort, CommunicationsOptions.SERVER_PORT);
            serverName[1] = communicationsOptions.getString(CommunicationsOptions.Options.SecondaryServerName, "").trim();
            serverDNS[1] = communicationsOptions.getString(CommunicationsOptions.Options.SecondaryServerDNS, "").trim();
            serverPort[1] = communicationsOptions.getInt(CommunicationsOptions.Options.SecondaryServerPort, CommunicationsOptions.SERVER_PORT);
            useTLS = communicationsOptions.getBoolean(CommunicationsOptions.Options.UseTLS, false);
            tlsCommonName = communicationsOptions.getString(CommunicationsOptions.Options.TLSCommonName, "").trim();
            retryToFail = communicationsOptions.getInt(CommunicationsOptions.Options.RetryToFail, CommunicationsOptions.RETRY_TO_FAIL);
            responseTimeout = communicationsOptions.getLong(CommunicationsOptions.Options.ResponseTimeout, CommunicationsOptions.RESPONSE_TIMEOUT);
            keepAliveInterval = communicationsOptions.getLong(CommunicationsOptions.Options.KeepAliveInterval, CommunicationsOptions.KEEPALIVE_INTERVAL);
            reportRate = new LocationOptions(applicationContext).getLong(LocationOptions.Options.ReportRate, LocationOptions.REPORT_RATE);
            serverKey = credentialOptions.getString(CredentialOptions.Options.ServerKey, "");
            myKey = credentialOptions.getString(CredentialOptions.Options.MyKey, "");

            DeviceUID deviceUID = new DeviceUID(applicationContext);
            deviceIdBig = deviceUID.DeviceIdBig;
            deviceIdType = deviceUID.DeviceIdType;
            communicationsState.deviceId.set(deviceUID.DeviceId);
            communicationsState.deviceIdType.set(deviceIdType);
            optionsHeader = new CalAMP_OptionsHeader(deviceUID.DeviceId, deviceIdType, null);

            // Requires both keys, a primary host, a common name when TLS is on, a device id and an
            // options header longer than one byte; any exception while loading also counts as
            // failure.
            return (serverKey.trim().length() > 0) && (myKey.trim().length() > 0) && (serverDNS[0].length() > 0)
                    && (!useTLS || tlsCommonName.length() > 0)
                    && (deviceIdBig != null) && (optionsHeader.getLength() > 1);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the socket, runs the handshake and queues a state request. The link counts as ACTIVE
     * when the server first acknowledges a message.
     */
    private void connect(int server) throws IOException, GeneralSecurityException, InterruptedException {
        // The server being tried is published before connecting, so state reports name it even if
        // the attempt fails.
        String host = serverDNS[server];
        int port = serverPort[server];
        communicationsState.serverHostName.set(serverName[server].length() > 0 ? serverName[server] : host);
        communicationsState.serverHost.set(host);
        communicationsState.serverPort.set(port);
        communicationsState.serverTLS.set(useTLS);
        setStatus(Status.CONNECTING, host + ":" + port);

        // The socket is stored before the stop check, so an interrupt() from this point can close
        // it; a stop flagged earlier is caught by the check.
        socket = new Socket();
        if (StopFlag.get())
            throw new InterruptedIOException("Stopping");
        // Blocks for up to CONNECTION_TIMEOUT; a refusal throws, and run() then switches server
        // when a secondary exists.
        socket.connect(new InetSocketAddress(host, port), CommunicationsOptions.CONNECTION_TIMEOUT);
        if (useTLS) {
            // Layers TLS over the already connected socket; with autoClose true, closing the SSL
            // socket also closes the plain one, so replacing the stored reference loses nothing.
            SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
            socket = sslSocket;
            // The TLS handshake gets the longer connection timeout; the short poll timeout is set
            // only once the link is ready.
            sslSocket.setSoTimeout(CommunicationsOptions.CONNECTION_TIMEOUT);
            sslSocket.startHandshake();
            // The certificate's common name is compared case-insensitively; a certificate without
            // a CN yields an empty name and never matches, because loadPreferences requires a
            // non-empty name when TLS is on.
            if (!tlsCommonName.equalsIgnoreCase(getCommonName(sslSocket)))
                throw new SSLPeerUnverifiedException("Server certificate is not " + tlsCommonName);
        }
        // From here on, a read gives up after POLL_INTERVAL with SocketTimeoutException, which the
        // callers treat as nothing received yet.
        socket.setSoTimeout(POLL_INTERVAL);
        inputStream = new BufferedInputStream(socket.getInputStream());
        outputStream = socket.getOutputStream();
        // A fresh parser for each connection, so parser state starts anew on every link.
        rxParser = new CalAMP_RxParser(this, communicationsState, applicationContext);
        setStatus(Status.CONNECTED, host + ":" + port);

        setStatus(Status.AUTHENTICATING, "Handshake");
        TEAPacket packet;
        if (useTLS) {
            // The TLS path skips the key handshake loop below entirely.
            packet = new TEAPacket(this);
        } else {
            packet = new TEAPacket(deviceIdBig, deviceIdType, serverKey, myKey, this);
            packet.Connect();
            // The reply must complete within ResponseTimeout; each read timeout lets the loop
            // check the limit and StopFlag, which is about 20 polls for 2000 ms.
            long limit = System.currentTimeMillis() + responseTimeout;
            while (!packet.isConnected()) {
                if (StopFlag.get())
                    throw new InterruptedIOException("Stopping");
                if (System.currentTimeMillis() > limit)
                    throw new SocketTimeoutException("No handshake reply");
                try {
                    packet.Process(readByte());
                } catch (SocketTimeoutException e) {
                    // keep waiting until the limit
                }
            }
        }
        // Setting teaPacket marks the link as up; only from now on does run() read and
        // serviceTransmit write.
        teaPacket = packet;
        // Both timers restart, so a keep-alive or position report is not due the moment the link
        // comes up.
        lastTransmitTime = System.currentTimeMillis();
        lastLocationReportTime = lastTransmitTime;
        setStatus(Status.AUTHENTICATED, "Handshake complete");
        // Placed at the front, so the state request goes out ahead of any queued backlog; the
        // first ACK on the link turns the status ACTIVE.
        queueMessage(new CalAMP_EventReport(EVENT_CODE_TYPE.REQUEST_STATE, lastLocation.get(), (byte[][]) null, true, applicationContext), true);
    }

    private static String getCommonName(SSLSocket sslSocket) throws SSLPeerUnverifiedException {
        // Takes the first certificate in the peer chain and scans its subject name for the first
        // part starting with CN=.
        X509Certificate certificate = (X509Certificate) sslSocket.getSession().getPeerCertificates()[0];
        for (String part : certificate.getSubjectX500Principal().getName().split(",")) {
            part = part.trim();
            if (part.regionMatches(true, 0, "CN=", 0, 3))
                return part.substring(3);
        }
        return "";
    }

    /**
     * End of stream means the server closed the connection; turning it into an exception makes
     * run() handle it like any other lost link.
     */
    private int readByte() throws IOException {
        int c = inputStream.read();
        if (c < 0)
            throw new EOFException("Link closed by server");
        return c;
    }

    /** Reads what the server sent, waiting at most POLL_INTERVAL for the first byte. */
    private void receive() throws IOException, GeneralSecurityException, InterruptedException {
        try {
            do {
                // Each byte goes to the packet layer, whose callbacks can decode frames and handle
                // ACKs within this call. After the first byte only bytes already buffered are
                // read, so the call does not wait again.
                teaPacket.Process(readByte());
            } while (teaPacket != null && inputStream.available() > 0);
        } catch (SocketTimeoutException e) {
            // nothing to read yet
        }
    }

    /**
     * Closes without clearing any fields, which lets interrupt() use it from another thread; a
     * close error is ignored.
     */
    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Clears every link field so run() connects again after ResponseTimeout; compareAndSet keeps
     * the time of the first failure across repeated ones.
     */
    private void closeLink(Status status, String reason) {
        closeSocket();
        socket = null;
        teaPacket = null;
        rxParser = null;
        inputStream = null;
        outputStream = null;
        communicationsState.outageStart.compareAndSet(0, SystemClock.elapsedRealtime());
        nextConnectTime = System.currentTimeMillis() + responseTimeout;
        setStatus(status, reason);
    }

    /**
     * Each change is stored, reported to the service with its reason, and followed by a state
     * snapshot.
     */
    private void setStatus(Status status, String reason) {
        communicationsState.status.set(status);
        communicationsState.statusReason.set(reason);
        if (callbackToService != null) {
            callbackToService.reportingStatus(status, reason);
            callbackToService.reportingState(new CommunicationsState(communicationsState));
        }
    }

    //------------------------------------------------------------------------------------------------------------
    // Transmission
    //------------------------------------------------------------------------------------------------------------
    private void queueMessage(CalAMP_EventBasic message, boolean first) {
        // Other threads queue while this thread takes messages. txPending counts the queued
        // messages plus the pending one, so 3 queued and 1 awaiting an ACK gives 4.
        synchronized (transmitQueue) {
            if (first)
                transmitQueue.addFirst(message);
            else
                transmitQueue.addLast(message);
            communicationsState.txPending.set(transmitQueue.size() + ((pendingMessage != null) ? 1 : 0));
        }
    }

    private CalAMP_EventBasic nextQueued() {
        synchronized (transmitQueue) {
            CalAMP_EventBasic message = transmitQueue.poll();
            // The returned message is about to become pending, so it is still counted in
            // txPending.
            communicationsState.txPending.set(transmitQueue.size() + ((message != null) ? 1 : 0));
            return message;
        }
    }

    /**
     * Starts the next queued message, or sends the pending one again when its ACK is overdue. An
     * idle link gets a position report at the report rate while reports are on, else a null
     * message every KeepAliveInterval.
     */
    private void serviceTransmit(long now) throws IOException {
        // Idle traffic is generated only with a link up, nothing pending and nothing queued;
        // holding the lock makes the empty check and the queueing one step.
        if (pendingMessage == null && teaPacket != null) {
            synchronized (transmitQueue) {
                if (transmitQueue.isEmpty()) {
                    // A due position report takes precedence. With reports off and a keep-alive of
                    // 1000 ms, a null message is queued once 1000 ms pass without any write.
                    if (locationReportEnabled.get() && (now - lastLocationReportTime) >= reportRate)
                        forceLocationReport();
                    else if ((now - lastTransmitTime) >= keepAliveInterval)
                        queueMessage(new CalAMP_EventNull(applicationContext), false);
                }
            }
        }

        if (pendingMessage == null) {
            // A message is taken even with no link, so an outage uses up its attempts just as
            // silence from the server would.
            pendingMessage = nextQueued();
            if (pendingMessage == null)
                return;
            pendingRetries = 0;
            // Wraps without ever giving 0: 0 gives 1, 0xFFFE gives 0xFFFF, and 0xFFFF gives 1
            // again.
            pendingSequence = (communicationsState.txSequence.get() % (SEQUENCE_LIMIT - 1)) + 1;
            communicationsState.txSequence.set(pendingSequence);
            if (pendingMessage.getEventLocation() != null)
                lastUsedLocation.set(pendingMessage.getEventLocation());
        } else if ((now - pendingSendTime) >= responseTimeout) {
            // With RetryToFail at 1, a message is sent at t, sent again at t+RT and failed at
            // t+2RT, two attempts in all.
            if (pendingRetries >= retryToFail) {
                // Read before transmitFailed clears pendingMessage; a lost null message marks the
                // heartbeat as the cause.
                boolean heartbeat = pendingMessage.getMessageType() == MESSAGE_TYPE.NULL;
                transmitFailed("No response from Monitor Center");
                // Without a link the message simply fails; with one, silence means the link is
                // dead, so it is closed and reopened.
                if (teaPacket != null)
                    closeLink(heartbeat ? Status.HEARTBEAT_FAILED : Status.FAILED, "No response from Monitor Center");
                return;
            }
            pendingRetries++;
            // Marks that a resend is under way; it is cleared when the message is answered or
            // fails.
            communicationsState.txRetry.incrementAndGet();
            communicationsState.txState.set(true);
        } else {
            return;
        }

        // An attempt made without a link still uses up its response time.
        pendingSendTime = now;
        // A message that does not build is failed at once rather than retried.
        if (teaPacket != null && !send(pendingMessage, pendingSequence))
            transmitFailed("Message could not be built");
    }

    /** Returns false when the message does not build (too long for the buffer, or undefined). */
    private boolean send(CalAMP_EventBasic message, int sequence) throws IOException {
        // Builds into the shared buffer; a length of 0 means the message could not be built.
        int length = message.buildMessage(sequence, optionsHeader, buildBuffer);
        if (length == 0)
            return false;
        // Only the built bytes are handed on, since buildBuffer is reused for the next message.
        teaPacket.SendPacket(Arrays.copyOf(buildBuffer, length));
        communicationsState.txTotal.incrementAndGet();
        lastTransmitTime = System.currentTimeMillis();
        return true;
    }

    private void transmitFailed(String reason) {
        // Held in a local because the result is reported after pending is cleared; it must only be
        // called while a message is pending.
        CalAMP_EventBasic message = pendingMessage;
        pendingMessage = null;
        communicationsState.txState.set(false);
        // The failed message no longer counts, so txPending is the size of the queue alone.
        communicationsState.txPending.set(transmitQueue.size());
        if (callbackToService != null)
            callbackToService.reportingTransmitResult(false, message.getMessageId(), reason);
        requestStateReport();
    }

    //------------------------------------------------------------------------------------------------------------
    // TeaPacketCallback and CalAMP_RxPacketCallback, called on this thread while it reads
    //------------------------------------------------------------------------------------------------------------
    @Override
    public void TeapacketRcvdPacket(byte[] packet) throws InterruptedException {
        // Frames that arrive after closeLink has cleared the parser are dropped.
        if (rxParser != null)
            rxParser.processFrame(packet, packet.length);
    }

    @Override
    public void TeapacketSendPacket(byte[] packet) throws IOException {
        // Raw bytes from the packet layer are written and flushed at once; a write error
        // propagates back through the packet layer to its caller.
        outputStream.write(packet);
        outputStream.flush();
    }

    /** An ACK/NAK counts only when it names the pending message's sequence number and type. */
    @Override
    public void ReceivedAckNak(CalAMP_AckNakData ackNak) {
        // A late ACK for a message already failed or replaced, or one for another message type, is
        // ignored, and the pending message keeps waiting.
        if (pendingMessage == null || ackNak.requestMessageSequenceNumber != pendingSequence
                || ackNak.requestMessageType != pendingMessage.getMessageType())
            return;

        CalAMP_EventBasic message = pendingMessage;
        pendingMessage = null;
        communicationsState.txState.set(false);
        communicationsState.txPending.set(transmitQueue.size());
        // Latency is measured from the latest attempt, so a resent message is timed from its
        // resend.
        communicationsState.rxACKLatency.set(ackNak.deltaTime(pendingSendTime));

        if (ackNak.ackType == ACK_NAK_TYPE.ACK) {
            // Any ACK ends the outage, so later events are no longer marked historic.
            communicationsState.outageStart.set(0);
            if (communicationsState.status.get() != Status.ACTIVE)
                setStatus(Status.ACTIVE, "Monitor Center link active");
            if (callbackToService != null)
                callbackToService.reportingTransmitResult(true, message.getMessageId(), "Sent");
        } else {
            // A NAK is final: the message fails at once with the reason and is not sent again.
            communicationsState.rxNACKCount.incrementAndGet();
            communicationsState.rxNACKReason.set(ackNak.ackType);
            // These three reasons mark access as refused, but the link is left open.
            if (ackNak.ackType == ACK_NAK_TYPE.AUTHENTICATION || ackNak.ackType == ACK_NAK_TYPE.BAD_ID || ackNak.ackType == ACK_NAK_TYPE.DISABLED)
                setStatus(Status.ACCESS_DENIED, ackNak.ackType.label);
            if (callbackToService != null)
                callbackToService.reportingTransmitResult(false, message.getMessageId(), "Rejected by Monitor Center: " + ackNak.ackType.label);
        }
        requestStateReport();
    }

    @Override
    public void SendMessage(CalAMP_EventAckNak eventAckNak) {
        // Answers to the server's own messages go out directly under the server's sequence number,
        // outside the queue and the resend timing.
        try {
            if (teaPacket != null)
                send(eventAckNak, eventAckNak.getSequenceNumber());
        } catch (IOException e) {
            closeSocket();      // the next read fails and the link is opened again
        }
    }

    @Override
    public void SignalService(ALONE_MESSAGE_TYPE messageType, Object obj) {
        // A locate request also queues a position report before the signal is passed on to the
        // service.
        if (messageType == ALONE_MESSAGE_TYPE.LOCATE_REQUEST)
            forceLocationReport();
        if (callbackToService != null)
            callbackToService.SignalService(messageType, obj);
    }
}
