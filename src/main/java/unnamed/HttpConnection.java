/*
 * Drives the connection over HTTP requests made by one or two PollThread readers. setState
 * enforces a fixed table of state moves, starting readers on entering state 2 and stopping them on
 * 0, 3 and 6. A timer check every 30 seconds drops the connection when a reader hangs while
 * opening a connection or no request has yet succeeded. The static helpers give PollThread access
 * to the private counters, locks and retry settings its readers share.
 */
package unnamed;

public final class HttpConnection extends BaseConnection implements ByteStream {

    // allowed target states for each current state, as bit masks over POWERS
    private static final int[] STATE_MASKS = {POWERS[2] | POWERS[5], 0, POWERS[0] | POWERS[5] | POWERS[3], POWERS[2], 0, POWERS[6], 0};
    private PollThread primaryReader = null;
    private PollThread secondaryReader = null;
    /**
     * Consecutive failed requests; state 2 starts it at 2, so before the first success one retry
     * is allowed, while after a success resets it to 0 three retries are allowed before onRetry
     * gives up.
     */
    private int failures = 0;
    /**
     * Id of the pending 30-second check; checkTimeout ignores callbacks carrying any other id.
     */
    private int timerId = -1;
    /**
     * Set after the first request whose reply was read; until then each timeout check drops the
     * connection.
     */
    private boolean hasConnected = false;
    private String host;
    private final Object idLock = new Object();
    private int idCounter = 0;
    /**
     * Once set it stays set for this object: later connects start only the primary reader, which
     * then polls alone with retryDelay and adds p/ to its URLs.
     */
    private boolean secondaryStopped = false;
    /**
     * Idle wait of a lone reader between polls: 500 ms after an exchange that carried data, 3000
     * ms otherwise.
     */
    private long retryDelay = 3000;
    private final Object readLock = new Object();
    /**
     * Set by onRetry; the next reader to build a batch sleeps until retryAt, 5 seconds after the
     * failure.
     */
    private boolean retryPending = false;
    private long retryAt = 0;
    private final Object retryLock = new Object();
    /**
     * Set by a type 28 record with flag 4; after that readers stop timing their sends for the
     * 15-second check.
     */
    private boolean gotUpdate = false;
    /**
     * Readers between leaving their idle wait and finishing their request; PollThread changes it
     * under queueLock.
     */
    private int activeCount = 0;
    private final Object readerLock = new Object();

    public HttpConnection(ByteStream listener, ByteStream logger, ByteStream timer, ByteStream codec, ByteStream allocator, String host, int port, ConnectionFactory connector, ServerInfo serverInfo) {
        super(logger, allocator, codec, listener, connector, timer, serverInfo);
        this.secondaryStopped = false;
        setHostPort(host, port);
    }

    /**
     * Asks for state 2, which starts the readers, and schedules the first 30-second check.
     */
    public final void connect() {
        setState(2);
        timerId = timer.enqueueDelayed(this, 30000);
    }

    public final void scheduleCheck() {
        timerId = timer.enqueueDelayed(this, 30000);
    }

    public final void setHostPort(String host , int port) {
        if (port == 80) {
            this.host = new StringBuffer().append("http://").append(host).append("/").toString();
        } else {
            this.host = new StringBuffer().append("http://").append(host).append(":").append(port).append("/").toString();
        }
    }

    /**
     * Timer callback. A stale id or a state other than 2 ends it with nothing rescheduled.
     * Otherwise it drops to state 0 and reports the queue and running flags when a reader has
     * spent over 45 s opening a connection or no request has succeeded yet, and else schedules the
     * next check.
     */
    public final void checkTimeout(int id) {
        boolean retry = true;
        if (timerId == id && isConnected()) {
            synchronized (this.readerLock) {
                if (primaryReader != null && primaryReader.isTimedOut() || secondaryReader != null && secondaryReader.isTimedOut() || !this.hasConnected) {
                    retry = true;
                } else {
                    retry = false;
                }
            }
            if (retry) {
                setState(0);
                listener.postFlags(!hasQueued(), isRunning());
                return;
            }
            this.timerId = timer.enqueueDelayed(this, 30000);
        }
    }

    public final void onIgnored(short i) {
    }

    public final void cancelTimer() {
        timer.cancelEvent(timerId);
    }

    /**
     * Refuses the current state, out-of-range states and moves not set in STATE_MASKS for the
     * current state; for example from 2 only 0, 3 and 5 are allowed. The change and its side
     * effects run under stateLock, so listener calls made here hold that lock.
     */
    protected final boolean setState(int state) {
        boolean result = true;
        synchronized (stateLock) {
            if (state == this.state || state < 0 || state >= POWERS.length || (POWERS[state] & STATE_MASKS[this.state]) == 0) {
                result = false;
            } else {
                this.state = state;
                switch (state) {
                    case 0:
                        stopReaders();
                        break;
                    case 2:
                        failures = 2;
                        listener.postConnecting();

                        // Fresh reader threads replace any earlier ones, and isReaderThread
                        // refuses packets to threads no longer held here.
                        synchronized (this.readerLock) {
                            this.primaryReader = new PollThread(this);
                            this.primaryReader.start();
                            if (!this.secondaryStopped) {
                                this.secondaryReader = new PollThread(this);
                                this.secondaryReader.start();
                            }
                        }
                        listener.postLogin();
                        break;
                    case 3:
                    case 6:
                        stopReaders();
                        break;
                    case 5:
                        break;
                    default:
                        return false;
                }
            }
        }
        return result;
    }

    protected final long getTimeout() {
        return 5000;
    }

    /**
     * A thread qualifies only while it is the current primary or secondary reader and still marked
     * running, so replaced or stopped readers get no packets.
     */
    protected final boolean isReaderThread(Thread thread) {
        boolean result = false;
        synchronized (this.readerLock) {
            if (thread == primaryReader && this.primaryReader.running || thread == secondaryReader && this.secondaryReader.running) {
                result = true;
            }
        }
        return result;
    }

    private boolean isActive() {
        boolean value;
        synchronized (stateLock) {
            value = state == 2 || state == 5 ? true : false;
        }
        return value;
    }

    private int nextRequestId() {
        int ref;
        synchronized (idLock) {
            ref = ++this.idCounter;
        }
        return ref;
    }

    /**
     * Cancels the timer check, marks both readers stopped and drops them, then wakes each thread
     * waiting on queueLock so idle readers see the flag and leave their loops.
     */
    private void stopReaders() {
        timer.cancelEvent(timerId);
        synchronized (readerLock) {
            if (primaryReader != null) {
                primaryReader.running = false;
            }
            if (secondaryReader != null) {
                secondaryReader.running = false;
            }
            primaryReader = null;
            secondaryReader = null;
        }
        synchronized (queueLock) {
            queueLock.notifyAll();
        }
    }

    /**
     * These helpers give PollThread access to private fields; PollThread calls them with queueLock
     * held for activeCount and readLock held for failures and retry state.
     */
    static boolean checkActive(HttpConnection con) {
        return con.isActive();
    }

    static boolean isSecondaryStopped(HttpConnection con) {
        return con.secondaryStopped;
    }

    static long getRetryDelay(HttpConnection con) {
        return con.retryDelay;
    }

    static int getActiveCount(HttpConnection con) {
        return con.activeCount;
    }

    static int incrementActiveCount(HttpConnection con) {
        int i = con.activeCount + 1;
        con.activeCount = i;
        return i;
    }

    static Object getReadLock(HttpConnection con) {
        return con.readLock;
    }

    static boolean isRetryPending(HttpConnection con) {
        return con.retryPending;
    }

    static boolean clearRetryPending(HttpConnection con) {
        con.retryPending = false;
        return false;
    }

    static long getRetryAt(HttpConnection con) {
        return con.retryAt;
    }

    static boolean isGotUpdate(HttpConnection con) {
        return con.gotUpdate;
    }

    static Object getRetryLock(HttpConnection con) {
        return con.retryLock;
    }

    static int allocateRequestId(HttpConnection con) {
        return con.nextRequestId();
    }

    static String getHost(HttpConnection con) {
        return con.host;
    }

    static Object getReaderLock(HttpConnection con) {
        return con.readerLock;
    }

    static PollThread getPrimaryReader(HttpConnection con) {
        return con.primaryReader;
    }

    static PollThread getSecondaryReader(HttpConnection con) {
        return con.secondaryReader;
    }

    /**
     * Stops the second reader for good; it dereferences secondaryReader, so one must exist.
     */
    static void stopSecondary(HttpConnection con) {
        synchronized (con.readerLock) {
            con.secondaryReader.running = false;
            con.secondaryReader = null;
            con.secondaryStopped = true;
        }
    }

    static void setRetryDelay(HttpConnection con, boolean fast) {
        if (fast) {
            con.retryDelay = 500;
        } else {
            con.retryDelay = 3000;
        }
    }

    static boolean markConnected(HttpConnection con) {
        con.hasConnected = true;
        return true;
    }

    static int resetFailures(HttpConnection con) {
        con.failures = 0;
        return 0;
    }

    static int getFailures(HttpConnection con) {
        return con.failures;
    }

    /**
     * Counts a failure; past three it moves to state 0 and reports, if that move is allowed.
     * Otherwise it schedules the next attempt 5 s out, and the wait happens in whichever reader
     * takes readLock next.
     */
    static void onRetry(HttpConnection con) {
        int i = con.failures + 1;
        con.failures = i;
        if (i > 3) {
            if (con.setState(0)) {
                con.listener.postFlags(!con.hasQueued(), con.isRunning());
                return;
            }
            return;
        }
        con.retryAt = System.currentTimeMillis() + 5000L;
        con.retryPending = true;
    }

    static int decrementActiveCount(HttpConnection con) {
        int i = con.activeCount - 1;
        con.activeCount = i;
        return i;
    }

    static boolean markGotUpdate(HttpConnection con) {
        con.gotUpdate = true;
        return true;
    }
}
