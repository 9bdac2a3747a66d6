/*
 * Keeps an ordered, acknowledged packet exchange over a connection whose transport is left to
 * subclasses. Outgoing packets are stamped by writePacket with a length and a 32-bit id, appended
 * to packetQueue and handed to reader threads by nextPacket. Numbered packets stay queued until an
 * incoming id acknowledges them through discardOld. Incoming records go through receive, which
 * holds out-of-order numbered ones in a 20-slot window and passes them to the listener in
 * sequence. Subclasses supply the state machine through setState, the wait timeout and the test
 * for which threads may take packets. queueLock, pendingLock and stateLock guard the shared queue,
 * window and state.
 */
package unnamed;

public abstract class BaseConnection implements ByteStream {

    /**
     * Bit values for states 0 to 6; HttpConnection builds its masks of allowed target states from
     * these, and a state is accepted there only if it indexes this array.
     */
    static final int[] POWERS = {1, 2, 4, 8, 16, 32, 64};
    /**
     * Time in milliseconds of the latest markRunning, which runs once a request's connection has
     * been opened; read when a failed request is logged.
     */
    protected long lastActivity;
    final ConnectionFactory connector;
    /**
     * Current connection state, read and written under stateLock.
     */
    int state = 0;
    final Object stateLock = new Object();
    ByteStream listener;
    final ByteStream logger;
    final ByteStream allocator;
    /**
     * Monitor that flush callers wait on while the queue still holds packets; reader threads
     * notify it when a batch leaves the queue idle.
     */
    final Object waitLock = new Object();
    final Object queueLock = new Object();
    final ByteStream timer;
    final ByteStream codec;
    private boolean running = false;
    private final Object runningLock = new Object();
    /**
     * Lets a reader send an empty type 32 poll although nothing is queued; a reader sets it after
     * an idle wait when ready and clears it once such a poll is built.
     */
    private boolean connected = false;
    /**
     * Receive window: slot 0 is the next expected sequence number and slot k the one k places
     * after it, while pendingIds keeps the packet type for the same slot.
     */
    private final ByteStream[] pendingPackets = new ByteStream[20];
    private final int[] pendingIds = new int[20];
    private final Object pendingLock = new Object();
    /**
     * Last sequence number delivered in order from the peer; it goes back in the high half of each
     * outgoing id.
     */
    private int ackBase = 0;
    /**
     * Becomes true once a type 10 packet has been queued; from then on writePacket drops
     * everything it is given.
     */
    private boolean sending = false;
    /**
     * Next outgoing sequence number, cycling through 1 to 62000, because 0 marks an unnumbered
     * packet.
     */
    private int nextId = 1;
    /**
     * Outgoing packets and their sequence numbers in parallel lists; entries leave from the front
     * when acknowledged, or as soon as they are taken if unnumbered.
     */
    private final ObjectList packetQueue = new ObjectList();
    private final IntList packetIds = new IntList();
    /**
     * Index of the next packet to hand out, or negative when nothing is waiting, even if sent
     * packets still await acknowledgement.
     */
    private int queueHead = -1;
    /**
     * Asks the next nextPacket call to return a type 39 packet instead of queued data; signalQueue
     * sets it only while ready.
     */
    private boolean wakeup = false;
    private boolean ready = false;
    /**
     * Sum of the capacities of packets held in the receive window; enqueuePending keeps it within
     * 70000.
     */
    private int pendingBytes = 0;
    private ServerInfo serverInfo;

    protected BaseConnection(ByteStream logger, ByteStream allocator, ByteStream codec, ByteStream listener, ConnectionFactory connector, ByteStream timer, ServerInfo serverInfo) {
        this.logger = logger;
        this.allocator = allocator;
        this.codec = codec;
        this.listener = listener;
        this.connector = connector;
        this.timer = timer;
        this.serverInfo = serverInfo;
    }

    public final boolean canSend() {
        return isConnected() && ready;
    }

    /**
     * Blocks up to getTimeout milliseconds for the queue to drain, then asks for state 3; a
     * refused state change is not reported to the caller.
     */
    public final void flushWait() {
        waitForQueue();
        setState(3);
    }

    /**
     * Waits for the queue only while in state 5, then asks for state 6, which in HttpConnection
     * stops the readers.
     */
    public final void flush() {
        if (isPreparing()) {
            waitForQueue();
        }
        setState(6);
    }

    /**
     * Queues the stream in states 1 to 4, and in any other state only when the codec reports
     * pending output.
     */
    public final void send(ByteStream stream) {
        int current = getState();
        boolean pending = current == 2 || current == 1 ? false : this.codec.isPending();
        if (current == 2 || current == 3 || current == 4 || current == 1 || pending) {
            stream.flip();
            writePacket(stream);
        }
    }

    public final boolean isStarted() {
        boolean ref;
        synchronized (queueLock) {
            ref = this.connected;
        }
        return ref;
    }

    public final ServerInfo getServerInfo() {
        return serverInfo;
    }

    public final boolean isConnected() {
        return getState() == 2;
    }

    /**
     * Swaps in a listener that ignores every event, then asks for states 5 and 6 in turn; setState
     * refuses steps its table does not allow, for example 5 cannot follow 3.
     */
    public final void resetListener() {
        this.listener = new NoOpHandler();
        setState(5);
        setState(6);
    }

    /**
     * Marks the peer ready and wakes one thread waiting on queueLock, so a reader blocked in its
     * idle wait can go on polling.
     */
    public final void signalReady() {
        synchronized (queueLock) {
            ready = true;
            queueLock.notify();
        }
    }

    /**
     * Returns the queue, the receive window and both sequence counters to their starting values,
     * taking queueLock before pendingLock.
     */
    public final void reset() {
        synchronized (queueLock) {
            connected = false;
            wakeup = false;
            ready = false;
            packetQueue.clear();
            packetIds.clear();
            queueHead = -1;
            synchronized (pendingLock) {
                for (int i = 0; i < 20; i++) {
                    pendingPackets[i] = null;
                }
                pendingBytes = 0;
                nextId = 1;
                ackBase = 0;
            }
        }
    }

    public final void setServerInfo(ServerInfo info) {
        this.serverInfo = info;
    }

    /**
     * Moves to state 5 first, then either queues a type 10 packet, after which writePacket accepts
     * nothing more, or, when the connection was not in state 2 and ready, asks for state 6 at
     * once.
     */
    public final void sendPing() {
        boolean wasConnected = isConnected();
        setState(5);
        if (wasConnected && ready) {
            ByteStream stream = new ByteArrayStream(40);
            codec.encode((byte) 10, stream);
            stream.flip();
            writePacket(stream);
        } else {
           setState(6);
        }
    }

    /**
     * Requests a move to the given state and returns false when the move is refused.
     */
    protected abstract boolean setState(int i);

    protected abstract long getTimeout();

    /**
     * Tells whether the thread may take packets from nextPacket.
     */
    protected abstract boolean isReaderThread(Thread thread);

    /**
     * Records that a request's connection has been opened and stamps lastActivity; nothing in this
     * class clears the flag again.
     */
    protected final void markRunning() {
        synchronized (runningLock) {
            this.running = true;
        }
        lastActivity = System.currentTimeMillis();
    }

    protected final boolean isRunning() {
        boolean value;
        synchronized (runningLock) {
            value = this.running;
        }
        return value;
    }

    protected final int getState() {
        int ref;
        synchronized (stateLock) {
            ref = this.state;
        }
        return ref;
    }

    /**
     * Reader threads call this to take the next packet whose remaining bytes fit in capacity; it
     * returns null for threads that are not current readers, for an idle queue or when the head
     * packet is too large. A pending wakeup takes priority and yields a fresh type 39 packet.
     */
    protected final ByteStream nextPacket(int capacity, Thread thread) {
        boolean ping = false;
        synchronized (stateLock) {
            synchronized (queueLock) {
                if ((!isReaderThread(thread))) {
                    return null;
                }
                if (wakeup) {
                    wakeup = false;
                    ping = true;
                }
            }
        }
        synchronized (queueLock) {
            if (!ping) {
                if (queueHead < 0) {
                    return null;
                }
                ByteStream candidate;
                // A head packet larger than the space left stays queued for a later request and is
                // not split.
                if ((candidate = (ByteStream) packetQueue.get(queueHead)).remaining() > capacity) {
                    return null;
                }
                // unnumbered packets are dropped once taken, numbered ones stay until acknowledged
                if (packetIds.get(queueHead) == 0) {
                    packetQueue.removeAt(queueHead);
                    packetIds.removeAt(queueHead);
                } else {
                    queueHead++;
                }
                // Once the last entry has been handed out the head goes negative, so the queue
                // counts as idle while numbered entries stay for resending.
                if (packetQueue.size <= queueHead) {
                    queueHead = -1;
                }
                return candidate;
            }
            // Taken when wakeup was set: the type 39 packet is built fresh and never enters the
            // queue.
            return createPacket((byte) 39);
        }
    }

    /**
     * Idle means nothing left to hand out and no type 39 packet requested; reader threads wait
     * while this holds.
     */
    protected final boolean isIdle() {
        boolean empty;
        synchronized (queueLock) {
            empty = queueHead < 0 && !wakeup;
        }
        return empty;
    }

    protected final boolean hasQueued() {
        boolean ref;
        synchronized (queueLock) {
            ref = queueHead >= 0;
        }
        return ref;
    }

    public final boolean isReady() {
        return ready;
    }

    /**
     * Takes one incoming record that starts with its type byte and a 32-bit id. An unnumbered
     * record is posted to the listener only if codec.isReliable returns true for its type. A
     * numbered one enters the window, after which each contiguous record from slot 0 is delivered
     * and the window shifts. Example: slots holding A, B, empty, D with ackBase 5 deliver A and B,
     * move D to slot 1 and set ackBase to 7.
     */
    protected final void receive(ByteStream stream) {
        int remain;
        ByteStream candidate;
        byte type = stream.readByte();
        if (enqueuePending(type, stream.readInt(), stream)) {
            if (this.codec.isReliable(type)) {
                this.listener.postTarget(type, stream);
                return;
            }
            return;
        }
        synchronized (pendingLock) {
            int index = 0;
            while (index < pendingPackets.length && (candidate = pendingPackets[index]) != null) {
                pendingBytes -= candidate.capacity();
                if (this.codec.isReliable((byte) pendingIds[index])) {
                    this.listener.postTarget(pendingIds[index], candidate);
                }
                index++;
            }
            if (index != 0) {
                // Shifting left by the delivered count keeps slot 0 aligned with the new next
                // expected number; the freed tail slots are cleared just below.
                System.arraycopy(pendingPackets, index, pendingPackets, 0, pendingPackets.length - index);
                System.arraycopy(pendingIds, index, pendingIds, 0, pendingIds.length - index);
                remain =pendingPackets.length;
                for (int i = remain - index; i < remain; i++) {
                    pendingPackets[i] = null;
                }
                ackBase += index;
            }
            // sequence numbers wrap at 62000
            if (ackBase >= 62000) {
                ackBase -= 62000;
            }
        }
    }

    /**
     * Builds a small control packet of the given type with its length and id already stamped,
     * returned to the caller without being queued.
     */
    protected final ByteStream createPacket(byte type) {
        ByteStream stream = new ByteArrayStream(40);
        codec.encode(type, stream);
        stream.flip();
        stampPacket(stream);
        return stream;
    }

    /**
     * Rewinds the head to the queue's start so each unacknowledged packet goes out again, asks for
     * a type 39 packet when ready and wakes all waiting readers. PollThread calls it after a
     * failed request and enqueuePending when the receive window overflows.
     */
    protected final void signalQueue() {
        synchronized (queueLock) {
            if (ready) {
                wakeup = true;
            }
            if (!packetQueue.isEmpty()) {
                queueHead = 0;
            }
            queueLock.notifyAll();
        }
    }

    protected final void setConnected(boolean value) {
        synchronized (queueLock) {
            this.connected = value;
        }
    }

    /**
     * Withdraws the empty-poll permission and any type 39 request and marks the peer not ready;
     * PollThread calls this on a 404 reply.
     */
    protected final void clearFlags() {
        synchronized (queueLock) {
            wakeup = false;
            connected = false;
        }
        ready = false;
    }

    /**
     * Drops acknowledged packets from the front of the queue, given the peer's last in-order
     * number i. A front id matches when it lies from i-2000 to i, or is at least i+2000, which
     * covers ids issued before the 62000 wrap. Example: i = 5 removes a front run of 3, 4, 5 or
     * 61990 and stops at the first id such as 6. Each removal moves queueHead down one.
     */
    private void discardOld(int i) {
        synchronized (queueLock) {
            boolean ping = queueHead >= 0;
            while ((!packetQueue.isEmpty()) && ((packetIds.get(0) <= i && packetIds.get(0) + 2000 >= i) || packetIds.get(0) >= i + 2000)) {
                packetQueue.removeAt(0);
                packetIds.removeAt(0);
                queueHead--;
            }
            // If the queue was active and the removals passed its head, sending restarts at the
            // new front instead of leaving the remaining packets idle.
            if (ping && !packetQueue.isEmpty() && queueHead < 0) {
                queueHead = Math.max(queueHead, 0);
            }
        }
    }

    private boolean isPreparing() {
        boolean value = false;
        synchronized (stateLock) {
            if (state == 5) {
                value = true;
            }
        }
        return value;
    }

    /**
     * Builds the 32-bit id: a numbered packet takes the next sequence number, wrapping 62000 back
     * to 1, and an unnumbered one uses 0. Example: ackBase 7 and nextId 12 give 7 << 16 | 12 =
     * 458764.
     */
    private int composeId(boolean ack) {
        int ref;
        synchronized (pendingLock) {
            int next = 0;
            if (ack) {
                if (nextId > 62000) {
                    nextId = 1;
                }
                next = nextId++;
            }
            // high half: last acknowledged number, low half: own sequence number
            ref = (ackBase << 16 & ~65535) | next;
        }
        return ref;
    }

    /**
     * Writes the payload length (remaining bytes minus the 2-byte length field) at the current
     * position, reads past the type byte and its fixed fields (38 bytes for type 1, 8 otherwise),
     * writes the id after them and moves back to the start. Returns the id's low half, 0 for
     * unnumbered packets.
     */
    private int stampPacket(ByteStream stream) {
        short count = (short) (stream.remaining() - 2);
        int position = stream.getPosition();
        stream.writeShort(count);
        byte type;
        // packets of type 39 and 32 get no sequence number
        boolean ack = (type = stream.readByte()) != 39 && type != 32;
        if (type == 1) {
            stream.readInt();
            stream.readLong();
            stream.readLong();
            stream.readLong();
            stream.readShort();
            stream.readLong();
        } else {
            stream.readLong();
        }
        int ref = composeId(ack);
        stream.writeInt(ref);
        stream.setPosition(position);
        return ref & 65535;
    }

    /**
     * Splits the id into the sender's sequence number (low half) and the last number it has
     * received from us (high half), first trimming our queue with the latter. Returns true only
     * for unnumbered records; a numbered one is stored in the window slot given by its distance
     * from the next expected number, and false is returned.
     */
    private boolean enqueuePending(int type, int id, ByteStream stream) {
        int index;
        int count = id & 65535;
        int next = (id >> 16) & 65535;
        discardOld(next);
        synchronized (pendingLock) {
            next = ackBase == 62000 ? 1 : ackBase + 1;
            if (count == 0) {
                return true;
            }
            if (next == count) {
                pendingPackets[0] = stream;
                pendingIds[0] = type;
                pendingBytes += stream.capacity();
                return false;
            }
            // A count more than 2000 below the expected number is taken as wrapped past 62000.
            // Example: expecting 61999, count 3 gives 1 + 3 = 4, after slots for 61999, 62000, 1
            // and 2. Counts at most 2000 below get -1 and are dropped as duplicates.
            if (count >= next) {
                index = count - next;
            } else if (next - count > 2000) {
                index = (62000 - next) + count;
            } else {
                index = -1;
            }
            // A packet beyond the 20 slots or over the 70000-byte budget is not kept; signalQueue
            // rewinds our queue and requests a type 39 packet instead. A slot already filled keeps
            // its first copy.
            if (index >= 20 || pendingBytes + stream.capacity() > 70000) {
                signalQueue();
            } else if (index >= 0 && pendingPackets[index] == null) {
                pendingPackets[index] = stream;
                pendingIds[index] = type;
                pendingBytes += stream.capacity();
            }
            return false;
        }
    }

    /**
     * Stamps the stream and, under queueLock, appends it with its sequence number; the type is
     * read just after the 2-byte length. At 100 queued packets the front is discarded as if
     * acknowledged before appending. If nothing was waiting, the head moves to the new packet and
     * one waiting reader is woken.
     */
    private void writePacket(ByteStream stream) {
        int ack = stampPacket(stream);
        int position = stream.getPosition();
        stream.skip(2);
        byte type = stream.readByte();
        stream.setPosition(position);
        boolean lastPacket = type == (byte) 10;
        synchronized (queueLock) {
            // once a type 10 packet is queued, later packets are dropped
            if (this.sending) {
                return;
            }
            this.sending = lastPacket;
            if (packetQueue.size >= 100) {
                discardOld(this.packetIds.get(0));
            }
            packetQueue.add(stream);
            this.packetIds.add(ack);
            if (this.queueHead < 0) {
                this.queueHead = this.packetQueue.size - 1;
                this.queueLock.notify();
            }
        }
    }

    /**
     * The emptiness test runs while waitLock is held, so a reader's notifyAll on waitLock cannot
     * fall between test and wait. It returns on notification, timeout or interrupt without
     * checking the queue again.
     */
    private void waitForQueue() {
        synchronized (waitLock) {
            boolean empty;
            synchronized (queueLock) {
                empty = packetQueue.isEmpty();
            }
            if (!empty) {
                try {
                    waitLock.wait(getTimeout());
                } catch (InterruptedException interruptedException) {
                }
            }
        }
    }
}
