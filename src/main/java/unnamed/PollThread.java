/*
 * Reader thread that turns the connection's outgoing queue into HTTP POST requests and feeds each
 * reply back into it. Each loop waits while the queue is idle, collects packets under the shared
 * read lock, sends them with sendRequest and parses the reply with readResponse, which passes each
 * record to receive. With two threads, one can have a request open while the other sends;
 * activeCount and the idle test coordinate them through queueLock. Failures are logged, counted
 * through onRetry and followed by signalQueue so unacknowledged packets go out again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

final class PollThread extends Thread {

    /**
     * Cleared by the connection to stop this thread; the loop tests it at the top, and
     * isReaderThread refuses packets once it is false.
     */
    boolean running;
    /**
     * Start time of a connection open still in progress, 0 otherwise; guarded by this thread's
     * monitor.
     */
    private long requestStart;
    /**
     * Start of the current send while timing is active, 0 otherwise; written under retryLock and
     * read by either reader for the 15-second check.
     */
    private long pendingSince;
    private final HttpConnection owner;

    private PollThread(HttpConnection con, byte ignored) {
        this.owner = con;
        this.running = true;
        this.requestStart = 0;
        this.pendingSince = 0;
    }

    PollThread(HttpConnection con) {
        this(con, (byte) 0);
    }

    /**
     * True only while a connection open has been in progress for over 45 seconds.
     */
    public final boolean isTimedOut() {
        boolean timedOut;
        synchronized (this) {
            timedOut = this.requestStart != 0 && this.requestStart + 45000 < System.currentTimeMillis();
        }
        return timedOut;
    }

    public final void run() {
        boolean notifyFlush = false;
        ObjectList batch = new ObjectList();
        // Runs while the connection is in state 2 or 5 and this thread has not been stopped.
        while (HttpConnection.checkActive(this.owner) && this.running) {
                synchronized (this.owner.queueLock) {
                    // A lone reader with an idle queue waits up to retryDelay, then goes on. With
                    // two readers it waits without limit while another reader is active or the
                    // peer is not ready; otherwise it goes on at once, so an empty poll can be
                    // sent.
                    if (this.owner.isIdle()){
                        try {
                            if (HttpConnection.isSecondaryStopped(this.owner)) {
                                owner.queueLock.wait(HttpConnection.getRetryDelay(this.owner));
                            } else if (HttpConnection.getActiveCount(this.owner) != 0 || !this.owner.isReady()) {
                                this.owner.queueLock.wait();
                            }
                        } catch (InterruptedException ie) {
                            // An interrupt skips this round before activeCount is raised, so
                            // nothing needs undoing.
                            continue;
                        }
                        // Being ready after the idle check allows one empty type 32 poll in this
                        // round.
                        if (this.owner.isReady()) {
                            this.owner.setConnected(true);
                        }
                    }
                    HttpConnection.incrementActiveCount(this.owner);
                }
                // Outside state 2 no empty poll is sent.
                if (!this.owner.isConnected()) {
                    this.owner.setConnected(false);
                }
                int message = 0;
                notifyFlush = false;
                // readLock serialises batch building between the two readers, so each packet is
                // taken by one request.
                synchronized (HttpConnection.getReadLock(this.owner)) {
                    // A retry scheduled by onRetry is served by the first reader to get here,
                    // which sleeps until retryAt while holding readLock, so the other reader waits
                    // too.
                    if (HttpConnection.isRetryPending(this.owner)) {
                        try {
                            HttpConnection.clearRetryPending(this.owner);
                            long duration = HttpConnection.getRetryAt(this.owner) - System.currentTimeMillis();
                            if (duration > 0) {
                                Thread.sleep(duration);
                            }
                        } catch (InterruptedException ie) {
                            // activeCount was raised above, so an interrupt here must lower it
                            // before skipping the round.
                            synchronized (this.owner.queueLock) {
                                HttpConnection.decrementActiveCount(this.owner);
                            }
                            continue;
                        }
                    }
                    batch.clear();
                    try {
                        // The 30 ms pause lets more packets join this batch.
                        sleep(30);
                    } catch (InterruptedException e) {
                    }
                    Thread curThread = Thread.currentThread();
                    // Packets are gathered until they total 65000 bytes: a first packet of 300
                    // bytes leaves 64700 for the next call, and one that does not fit stays
                    // queued.
                    ByteStream bs = this.owner.nextPacket(65000, curThread);
                    while (bs != null) {
                        message += bs.remaining();
                        batch.add(bs);
                        bs = this.owner.nextPacket(65000 - message, curThread);
                    }
                    // Nothing to send: if an empty poll is allowed, a type 32 packet goes out
                    // instead and the permission is used up.
                    if (batch.isEmpty()) {
                        if (this.owner.isStarted()) {
                            bs = this.owner.createPacket((byte) 32);
                            message += bs.remaining();
                            batch.add(bs);
                            this.owner.setConnected(false);
                        }
                    }
                    // The batch drained the queue, so flush waiters are woken at the end unless
                    // the request fails.
                    if (this.owner.isIdle()) {
                        notifyFlush = true;
                    }
                }
            if (message > 0) {
                // Stays true unless the exchange completes; while true the queue is rewound
                // afterwards so unacknowledged packets go out again.
                boolean retry = true;
                int id = 0;
                try {
                    boolean checkPing = false;
                    // With a lone reader, checkPing records that the batch is more than a single
                    // type 32 poll; the type byte follows the 2-byte length.
                    if (HttpConnection.isSecondaryStopped(this.owner)) {
                        ByteStream pkt = (ByteStream) batch.get(0);
                        if (batch.size != 1 || pkt.getData()[pkt.getPosition() + 2] != (byte) 32) {
                            checkPing = true;
                        }
                    }
                    // Sends are timed only while two readers run and no type 28 record with flag 4
                    // has arrived.
                    if (!(HttpConnection.isGotUpdate(this.owner) || HttpConnection.isSecondaryStopped(this.owner))) {
                        synchronized (HttpConnection.getRetryLock(this.owner)) {
                            this.pendingSince = System.currentTimeMillis();
                        }
                    }
                    // Each request gets a fresh number that ends its URL.
                    id = HttpConnection.allocateRequestId(this.owner);
                    int connId = sendRequest(batch, message, HttpConnection.getHost(this.owner), id);
                    if (!HttpConnection.isGotUpdate(this.owner) && !HttpConnection.isSecondaryStopped(this.owner)) {
                        synchronized (HttpConnection.getRetryLock(this.owner)) {
                            this.pendingSince = 0;
                            boolean timeout;
                            // a reader stuck for more than 15 s in a request stops the second reader
                            synchronized (HttpConnection.getReaderLock(this.owner)) {
                                timeout = HttpConnection.getPrimaryReader(this.owner) != null && HttpConnection.getPrimaryReader(this.owner).pendingSince != 0 && System.currentTimeMillis() - HttpConnection.getPrimaryReader(this.owner).pendingSince > 15000 || HttpConnection.getSecondaryReader(this.owner) != null && HttpConnection.getSecondaryReader(this.owner).pendingSince != 0 && System.currentTimeMillis() - HttpConnection.getSecondaryReader(this.owner).pendingSince > 15000;
                            }
                            if (timeout) {
                                HttpConnection.stopSecondary(this.owner);
                                this.owner.logger.logCode((short) 5, (short) 88);
                            }
                        }
                    }
                    retry = false;
                    boolean received = readResponse(connId);
                    // with a single reader, poll faster while data flows
                    if (HttpConnection.isSecondaryStopped(this.owner)) {
                        HttpConnection.setRetryDelay(this.owner, received || checkPing);
                    }
                    synchronized (HttpConnection.getReadLock(this.owner)) {
                        // A completed exchange marks the connection as having succeeded and clears
                        // the failure count.
                        HttpConnection.markConnected(this.owner);
                        HttpConnection.resetFailures(this.owner);
                    }
                } catch (SecurityException e) {
                    // A SecurityException from opening or writing the request ends the connection
                    // and reports access denied; retry is still set, so the queue is rewound too.
                    this.owner.setState(0);
                    this.owner.listener.postAccessDenied();
                } catch (Throwable e) {
                    // Any other failure is logged with the request number, failure count, message
                    // and milliseconds since the last connection was opened (-1 if none), then
                    // counted by onRetry; errors while logging are swallowed.
                    synchronized (HttpConnection.getReadLock(this.owner)) {
                        try {
                            long duration = -1;
                            if (this.owner.isRunning()) {
                                duration = System.currentTimeMillis() - this.owner.lastActivity;
                            }
                            this.owner.logger.logCodeMessage((short) 5, (short) 97, new StringBuffer().append(id).append(",").append(HttpConnection.getFailures(this.owner)).append(",[").append(e.getMessage()).append("],lastCon:").append(duration).toString());
                        } catch (Throwable th) {
                        }
                        HttpConnection.onRetry(this.owner);
                        retry = true;
                    }
                }
                synchronized (HttpConnection.getReadLock(this.owner)) {
                    // The rewind also asks for a type 39 packet when ready, and flush waiters stay
                    // asleep because the queue is no longer idle.
                    if (retry) {
                        this.owner.signalQueue();
                        notifyFlush = false;
                    }
                }
            }
            synchronized (this.owner.queueLock) {
                HttpConnection.decrementActiveCount(this.owner);
            }
            if (notifyFlush) {
                synchronized (this.owner.waitLock) {
                    this.owner.waitLock.notifyAll();
                }
            }
        }
    }

    /**
     * Handles the reply on connection connId and closes its input and the connection on each path.
     * Status 200 parses records and returns whether any was non-empty; 404 marks the client
     * unknown and returns false; other codes and any error inside become an IOException.
     */
    private boolean readResponse(int connId) throws IOException {
        DataInputStream din = null;
        boolean result = false;
        try {
            try {
                int code = (this.owner.connector.getConnection(connId)).getResponseCode();
                switch (code) {
                    case 200:
                        din = this.owner.connector.openInput(connId);
                        long contentLength = this.owner.connector.getConnection(connId).getLength();
                        if (contentLength == -1) {
                            // no length given: read length-prefixed records until the stream ends
                            boolean any = false;
                            while (true) {
                                // Each record starts with a 2-byte big-endian length, so bytes
                                // 0x01 0x2C announce 300 bytes; end of stream before a length ends
                                // the loop, while end of stream after its first byte is an error.
                                int size = din.read();
                                int check;
                                if (size < 0) {
                                    check = -1;
                                } else {
                                    int low = din.read();
                                    if (low < 0) {
                                        throw new IOException("E206");
                                    }
                                    check = size << 8 | low;
                                }
                                if (check == -1) {
                                    break;
                                }
                                any |= readRecord(din, check);
                            }
                            result = any;
                        } else {
                            result = readRecords(din, contentLength);
                        }
                        break;
                    case 404:
                        this.owner.clearFlags();
                        this.owner.listener.postUnknownClient();
                        break;
                    default:
                        throw new IOException(new StringBuffer().append("ECODE: ").append(code).toString());
                }
            } catch (Throwable th) {
                // Each failure in this block, including the IOExceptions thrown above, is
                // rewrapped with the E204 prefix before the cleanup below.
                throw new IOException(new StringBuffer().append("E204,").append(th).toString());
            }
        } catch (Throwable th) {
            if (din != null) {
                try {
                    din.close();
                } catch (Throwable th2) {
                }
            }
            this.owner.connector.close(connId);
            throw th;
        }
        if (din != null) {
            try {
                din.close();
            } catch (Throwable th) {
            }
        }
        this.owner.connector.close(connId);
        return result;
    }

    /**
     * Opens a POST to the base URL + v1/ + codec version + / + optional p/ + request id, so a lone
     * reader's request 7 ends in /p/7, and writes the remaining bytes of each batch stream as the
     * body. requestStart is set only around connector.open, so isTimedOut measures connection
     * setup. Returns the connection id for readResponse; a SecurityException passes through
     * unchanged, and other failures close what was opened and become an IOException naming the
     * stage reached.
     */
    private int sendRequest(ObjectList batch, int length, String host, int id) throws IOException {
        int connId = -1;
        OutputStream out = null;
        String url = new StringBuffer().append(host).
                append("v1/").append(this.owner.codec.getVersion()).
                append("/").append(HttpConnection.isSecondaryStopped(this.owner) ? "p/" : "").
                append(id).toString();
        int i = -1;
        try {
            synchronized (this) {
                this.requestStart = System.currentTimeMillis();
            }
            this.owner.listener.postRepaint();
            connId = this.owner.connector.open(url, this.owner.getServerInfo().url);
            this.owner.markRunning();
            synchronized (this) {
                this.requestStart = 0;
            }
            this.owner.connector.getConnection(connId).setRequestMethod("POST");
            this.owner.connector.setHeader(connId, "Content-Type", this.owner.getServerInfo().contentType);
            this.owner.connector.setHeader(connId, "Connection", "keep-alive");
            // Content-Length comes from the caller's byte total, which has to match what the loop
            // below writes.
            this.owner.connector.setHeader(connId, "Content-Length", String.valueOf(length));
            out = this.owner.connector.openOutput(connId);
            if (batch != null) {
                for (i = 0; i < batch.size; i++) {
                    ByteStream bs = (ByteStream) batch.get(i);
                    out.write(bs.getData(), bs.getPosition(), bs.remaining());
                }
            }
            out.close();
            return connId;
        } catch (SecurityException se) {
            throw se;
        } catch (Throwable th) {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable th2) {
                }
            }
            if (connId != -1) {
                try {
                    this.owner.connector.close(connId);
                } catch (Throwable th2) {
                }
            }
            // i is -1 if the failure came before the body loop, the index of the stream being
            // written during it, or the batch size if close failed.
            throw new IOException(new StringBuffer().append("E203,(").append(th).append("),hconId:").append(connId).append(",OS:").append(out != null).append(",msgInd:").append(i).append(",url:").append(url).toString());
        } finally {
            synchronized (this) {
                this.requestStart = 0;
            }
        }
    }

    /**
     * Reads one record of length bytes into a buffer from the allocator and passes it to receive.
     * Lengths of 0 or less read nothing and return false; above 15000, or when the allocator
     * returns null, an IOException is thrown.
     */
    private boolean readRecord(DataInputStream in, int length) throws IOException {
        boolean result;
        if (length <= 0) {
            result = false;
        } else if (length > 15000) {
            throw new IOException(new StringBuffer().append("MTL:").append(length).toString());
        } else {
            byte[] data = this.owner.allocator.allocate(length);
            if (data == null) {
                throw new IOException(new StringBuffer().append("E202, ML:").append(length).toString());
            }
            in.readFully(data);
            ByteStream bs = new ByteArrayStream(data);
            int position = bs.getPosition();
            // A type 28 record carries a flags byte after its 32-bit field: 8 switches to a single
            // reader, 4 sets gotUpdate and 2 ends the connection; the whole record is still passed
            // on afterwards.
            if (bs.readByte() == (byte) 28) {
                bs.readInt();
                byte flags = bs.readByte();
                if (((flags & 8) != 0) && !HttpConnection.isSecondaryStopped(this.owner)) {
                    HttpConnection.stopSecondary(this.owner);
                }
                if ((flags & 4) != 0) {
                    HttpConnection.markGotUpdate(this.owner);
                }
                if ((flags & 2) != 0) {
                    if (this.owner.setState(0)) {
                        this.owner.listener.postFlags(!this.owner.hasQueued(), this.owner.isRunning());
                    }
                }
            }
            bs.setPosition(position);
            this.owner.receive(bs);
            result = true;
        }
        return result;
    }

    /**
     * With a known Content-Length, records follow back to back, each a 2-byte length and its
     * bytes, and must use the length up exactly. Example: length 10 holding records of 3 and 3
     * bytes consumes 5 + 5 and returns; length 11 leaves 1 byte, too short for another prefix, and
     * throws.
     */
    private boolean readRecords(DataInputStream in, long length) throws IOException {
        long remaining = length;
        boolean any = false;
        short count = (short) -1;
        while (remaining >= 2) {
            count = in.readShort();
            // A record announced longer than the bytes left is rejected before any of it is read.
            if (count > remaining - 2) {
                throw new IOException(new StringBuffer().append("E205,ML:").append(count).append(",RL:").append(remaining).append(",CL:").append(length).toString());
            }
            any |= readRecord(in, count);
            remaining -= count + 2;
        }
        if (remaining == 0) {
            return any;
        }
        throw new IOException(new StringBuffer().append("E201,ML:").append(count).append(",RL:").append(remaining).append(",CL:").append(length).toString());
    }
}
