package unnamed;

/**
 * Queues input, timer and logging events and dispatches them one by one on its own thread.
 */
public final class EventPump implements Runnable, ByteStream {

    /**
     * Receives the events that are forwarded back to the application.
     */
    private final ByteStream      target;
    /**
     * Receives the hide notification.
     */
    private final ByteStream      hideTarget;
    /**
     * Logs errors and messages and supplies the log levels.
     *
     * @see ByteStream#logError(short, String, Throwable)
     */
    private final ByteStream      logger;
    /**
     * idLock guards only the id counter; stateLock guards the shown, hidden and input times.
     */
    private final Object          idLock=new Object();
    private final Object          stateLock=new Object();
    /**
     * The queue's monitor guards both queues and the held-key state, and is the object the loop
     * waits on.
     */
    private final ObjectList      queue=new ObjectList();

	/**
	 * Receives the forwarded data and connection events.
	 */
    public ByteStream   remote=null;
    /**
     * The screen manager that receives key and pointer events.
     */
    public ScreenManager screen = null;
	/**
	 * Keeps the event loop running.
	 */
	public boolean running = false;
	/**
	 * Set while the pump may wait a long time for the next event.
	 */
	private boolean paused;
	/**
	 * Set after a pause until the next event that is not a log event resumes the renderer.
	 */
	private boolean repaintPending;


	/**
	 * Resumed after a pause.
	 */
    private final ByteStream      renderer;
    /**
     * The delayed events, ordered by their due time.
     */
    private final ObjectList      timedQueue=new ObjectList();
	/**
	 * The time that the last input was received.
	 *
	 * @see #getLastInputAt()
	 */
	private long                  lastInputAt;
	/**
	 * The last event id that was generated.
	 *
	 * @see #nextId()
	 */
	private int                   idCounter=0;
	/**
	 * The time that the window was last hidden.
	 *
	 * @see #getHiddenAt()
	 */
	private long hiddenAt;
	/**
	 * The time that the held key was last pressed or repeated.
	 */
	private long                  lastKeyAt;
	/**
	 * The key that is held down and repeated, or 0.
	 *
	 * @see #clearHeldKey()
	 */
	private int heldKey;
	/**
	 * The time that the held key was pushed down.
	 */
	private long keyDownAt;
	/**
	 * The time that the window was last shown.
	 *
	 * @see #getShownAt()
	 */
	private long shownAt;

	/**
     * Builds a new EventPump with empty queues.
     *
     * @param logger Logs errors and messages.
     * @param target Receives the events that are forwarded back to the application.
     * @param hideTarget Receives the hide notification.
     * @param renderer Resumed after a pause.
     */
    public EventPump(ByteStream logger,ByteStream target,ByteStream hideTarget,ByteStream renderer) {
        this.logger           =logger;
        this.target           =target;
        this.hideTarget       =hideTarget;
        this.renderer         =renderer;
        // All three times start at construction, so the getters have a real time before any event.
        this.lastInputAt      =this.hiddenAt=this.shownAt=System.currentTimeMillis();
    }

    /**
     * Adds a new QueuedCommand into the queue at the end and notifies all the threads listening.
     *
     * @param command The event to enqueue.
     */
    public final void post(QueuedCommand command) {
		synchronized (queue) {
	        queue.add(command);
	        queue.notifyAll();
        }
    }
	/**
	 * Posts event 54, which is forwarded to {@link #remote}.
	 *
	 * @see #postStopVideo()
	 */
	public final void postStartVideo() { this.post(new QueuedCommand(54)); }
	/**
	 * Posts event 56, which is forwarded to {@link #remote}.
	 *
	 * @see #postStartVideo()
	 */
	public final void postStopVideo() { this.post(new QueuedCommand(56)); }
	/**
	 * Posts a data event, which is forwarded to {@link #remote}.
	 *
	 * @param timestamp The time of the data.
	 * @param data The data.
	 * @param stream The stream the data belongs to.
	 * @param endOfStream The flag byte sent with the data.
	 * @see QueuedCommand#QueuedCommand(long,byte[],int,byte)
	 */
	public final void postData(long timestamp, byte[] data, int stream, byte endOfStream) {
		this.post(new QueuedCommand(timestamp, data, stream, endOfStream));
	}
	public final void postTimed(long timestamp, int value, byte n) {
		this.post(new QueuedCommand(57, timestamp, value, n));
	}
	public final void postRelease(long timestamp, int value, byte n) {
		this.post(new QueuedCommand(53, timestamp, value, n));
	}
	public final void postHold(long timestamp, int value, byte n) {
		this.post(new QueuedCommand(52, timestamp, value, n));
	}
	public final void postCommand(int value, byte n) {
		this.post(new QueuedCommand(58, value, n));
	}
	/**
     * Posts event 55 with the given values, which is forwarded to {@link #remote}.
     *
     * @param c The first int value.
     * @param d0 The second int value.
     * @param x The third int value.
     * @param d The first short value.
     * @param d1 The second short value.
     * @param y The last int value.
     * @see QueuedCommand#QueuedCommand(int, int, int, short, short, int)
     */
	public final void postRaw(int c, int d0, int x, short d,short d1, int y) {
		this.post(new QueuedCommand(c,d0,x, d, d1, y));
	}

	/**
	 * Removes the delayed event with the given id and returns true only if the event existed.
	 *
	 * @param eventId an event id to cancel, or "-1" to ignore.
	 */
	public final boolean cancelEvent(int eventId){
		boolean r = false;
		if (eventId!=-1){
			// The timed queue is guarded by the queue lock; an event already taken by pollNext is
			// gone, so this then returns false.
			synchronized (queue){
				int len = timedQueue.size;
				int i=0;
				while (i<len){
					if (((QueuedCommand)timedQueue.get(i)).id ==eventId){
						r = true;
						timedQueue.removeAt(i);
						break;
					}
					i++;
				}
			}
		}
		return r;
	}

	public final void postConnecting() { this.post(new QueuedCommand(1)); }
	public final void postEvent2() { this.post(new QueuedCommand(2)); }
	public final void postLogin() { this.post(new QueuedCommand(3)); }
	public final void postAccessDenied() { this.post(new QueuedCommand(7)); }
	/**
	 * Posts event 8 with two flags, which is forwarded to {@link #target}.
	 *
	 * @param b0 The first flag.
	 * @param b1 The second flag.
	 */
	public final void postFlags(boolean b0, boolean b1) {
		this.post(new QueuedCommand(b0,b1));
	}
	/**
	 * Posts event 41, which is forwarded to {@link #target}.
	 *
	 * @see #post(QueuedCommand)
	 */
	public final void postUnknownClient() { this.post(new QueuedCommand(41)); }
	public final int getErrorLevel() { return this.logger.getErrorLevel();		}
	/**
	 * Returns the time that the window was last hidden.
	 *
	 * @return The time that the window was last hidden.
	 */
	public final long getHiddenAt() {
		synchronized (stateLock) {
			return this.hiddenAt;
		}
	}
	/**
	 * Returns the time that the last input was received.
	 *
	 * @return The time that the last input was received.
	 */
	public final long getLastInputAt() {
		synchronized (stateLock) {
			return this.lastInputAt;
		}
	}

	/**
	 * Returns the time that the window was last shown.
	 *
	 * @return The time that the window was last shown.
	 */
	public final long getShownAt() {
		synchronized (stateLock) {
			return shownAt;
		}
	}
	public final int getWarnLevel() { return this.logger.getWarnLevel();		}
	/**
	 * Posts event 59 with the given value, which is forwarded to {@link #remote}.
	 *
	 * @param key The value to forward.
	 */
	public final void postSetting(int key) {
		this.post(new QueuedCommand(59, key));
	}

	/**
	 * Records the time the window was hidden and posts the hide notification for {@link #hideTarget}.
	 */
	public final void hideNotify() {
		long now = System.currentTimeMillis();
		synchronized (stateLock) {
			this.hiddenAt = now;
		}
		this.post(new QueuedCommand(33));
	}

	/**
	 * Posts the given Runnable to be run on the event thread.
	 *
	 * @param runnable The code to run.
	 */
	public final void postRunnable(Runnable runnable) {
		this.post(new QueuedCommand(runnable));
	}

	/**
	 * Records the key as held and posts a key pressed event.
	 *
	 * @param code The key code (as an int).
	 * @see #clearHeldKey()
	 */
	public final void keyPressed(int code) {
		long now=System.currentTimeMillis();
		setLastInputAt(now);
		// Held-key state shares the queue lock with the repeat check in run, so both see
		// consistent values.
		synchronized (queue) {
			this.heldKey = code;
			this.keyDownAt = keyDownAt = now;
			this.lastKeyAt =this.keyDownAt;
			this.post(new QueuedCommand(10, code));
		}
	}

	/**
	 * Nullifies {@link #heldKey}.
	 *
	 * @see #keyPressed(int)
	 */
	public final void clearHeldKey() {
		synchronized (queue) {
			this.heldKey = 0;
		}
	}

	/**
	 * Keeps the held key repeating, or starts repeating it at once if no key is held.
	 *
	 * @param code The key code (as an int).
	 * @see #clearHeldKey()
	 */
	public final void keyRepeated(int code) {
		synchronized (queue) {
			if (this.heldKey == 0) {
				this.heldKey = code;
				this.lastKeyAt = System.currentTimeMillis();
				// Backdating the key-down time by 501 ms skips the initial 500 ms delay, so
				// repeating starts on the next loop pass.
				this.keyDownAt = this.lastKeyAt-500L-1L;
			}
			else if (code == this.heldKey) {
				this.lastKeyAt = System.currentTimeMillis();
			} else {
				// A repeat for a different key stops repetition instead of switching keys.
				this.heldKey = 0;
			}
		}
	}
	/**
	 * Posts event 4, which is forwarded to {@link #target}.
	 *
	 * @param key The value to forward.
	 * @param rs The reader to forward.
	 */
	public final void postTarget(int key, ByteStream rs){
		this.post(new QueuedCommand(key,rs));
	}

	/**
	 * Records the input time and posts event 9 with the given key code.
	 *
	 * @param code The key code.
	 */
	public final void postKeyEvent(int code) {
		setLastInputAt(System.currentTimeMillis());
		this.post(new QueuedCommand(9, code));
	}

	/**
	 * Posts a pointer dragged event; a drag event at the head of the queue is replaced.
	 *
	 * @param x The x-coordinate (in pixels) where the dragging happened.
	 * @param y The y-coordinate (in pixels) where the dragging happened.
	 */
	public final void pointerDragged(int x, int y) {
		QueuedCommand current=new QueuedCommand(14,x,y);
		synchronized (queue) {
			// Only the head of the queue is checked: a pending drag there is replaced by this one
			// at the tail, while drags elsewhere are kept.
			if (!this.queue.isEmpty() &&
					((QueuedCommand)this.queue.get(0)).type==current.type) this.queue.removeAt(0);
			this.queue.add(current);
			this.queue.notifyAll();
		}
	}

	/**
	 * Records the input time and posts a pointer pressed event.
	 * @param mouseX The x-coordinate (in pixels) of the pressed pointer.
	 * @param mouseY The y-coordinate (in pixels) of the pressed pointer.
	 */
	public final void pointerPressed(int mouseX, int mouseY) {
		QueuedCommand current=new QueuedCommand(12,mouseX,mouseY);
		setLastInputAt(System.currentTimeMillis());
		this.post(current);
	}

	/**
	 * Posts a pointer released event.
	 * @param mouseX The x-coordinate (in pixels) of the released pointer.
	 * @param mouseY The y-coordinate (in pixels) of the released pointer.
	 */
	public final void pointerReleased(int mouseX, int mouseY) {
		QueuedCommand current=new QueuedCommand(13,mouseX,mouseY);
		this.post(current);
	}

	/**
	 * Posts a repaint event unless the pump is paused or a resume is pending.
	 */
	public final void postRepaint() {
		// No repaint is queued while paused or before the renderer is resumed.
		if (!paused && !this.repaintPending) {
			this.post(new QueuedCommand(32));
		}
	}

	/**
	 * Prints the stack trace if errors are logged and posts the error to the {@link #logger}.
	 *
	 * @param version The error code.
	 * @param host The error message.
	 * @param keyCode The error.
	 */
	public final void logError(short version, String host,Throwable keyCode) {
		// The trace is printed only when errors are logged; the error is queued if either level is
		// at least 1.
		if (logger.getErrorLevel()>0) keyCode.printStackTrace();
		if (1<=Math.max(
				logger.getErrorLevel(),
				logger.getWarnLevel())){
			this.post(new QueuedCommand(version,host,keyCode));
		}
	}
	/**
	 * Posts a code to the {@link #logger} if its level is logged.
	 *
	 * @param level The log level.
	 * @param code The message code.
	 */

	public final void logCode(short level,short code){
		// The level is compared with the larger of the two levels; e.g. error 1 and warn 3 queue
		// levels up to 3. Filtered messages never enter the queue.
		if (level<=Math.max(
				logger.getErrorLevel(),
				logger.getWarnLevel())){
			this.post(new QueuedCommand(21,level, code, null,0L));
		}
	}
	/**
	 * Posts a code and text to the {@link #logger} if its level is logged.
	 *
	 * @param con The log level.
	 * @param code The message code.
	 * @param value The message text.
	 */

	public final void logCodeMessage(short con,short code,String value){
		if (con<=Math.max(
				logger.getErrorLevel(),
				logger.getWarnLevel())){
			this.post(new QueuedCommand(22,con, code, value,0L));
		}
	}
	/**
	 * Posts a code, text and number to the {@link #logger} if its level is logged.
	 *
	 * @param con The log level.
	 * @param code The message code.
	 * @param value The message text.
	 * @param n The number logged with the message.
	 */
	public final void logCodeMessageTime(short con,short code,String value,long n){
		if (con<=Math.max(
				logger.getErrorLevel(),
				logger.getWarnLevel())){
			this.post(new QueuedCommand(23,con, code, value,n));
		}
	}
	/**
	 * Posts event 60 with the given flag, which is passed to the {@link #screen}.
	 *
	 * @param active The flag to pass.
	 */
	public final void postActive(boolean active) {
		this.post(new QueuedCommand(active));
	}
	/**
	 * The event loop: waits for the next event, dispatches it, paints and repeats held keys.
	 */
    @Override
	public final void run() {
		this.running = true;
		this.paused = false;
		repaintPending = false;
		while (running) {
			try {
				/* 1. wait until an event is available or due */
				long waitUntil=0L;
				synchronized (queue) {
					long now;
					boolean wasPaused=paused;

					if (this.queue.isEmpty()) {
						now = System.currentTimeMillis();
						// When idle the loop wakes every 150 ms so screens can tick, the view is
						// painted and held keys repeat; while paused it waits up to 2592000000 ms
						// (30 days), so only a post or a timed event wakes it.
						waitUntil = (wasPaused ? 2592000000L : 150L);
						if (!this.timedQueue.isEmpty()) {
							QueuedCommand barrelEvent=(QueuedCommand)this.timedQueue.get(0);
							if (!barrelEvent.isDue()) {
								// Never sleep past the earliest timed event: if it is due in 40
								// ms, the wait is 40 ms rather than 150.
								waitUntil=Math.min(barrelEvent.dueAt - now, waitUntil);
							}
							else {
								// An overdue timed event leaves waitUntil at 0, so the wait is
								// skipped and pollNext returns it at once.
								waitUntil=0L;
							}
						}
					}

					// A pause only takes effect once the loop is about to wait; it becomes
					// repaintPending so the first non-log event afterwards resumes the renderer.
					if (waitUntil>0L) {
						if (paused) {
							repaintPending = true;
							paused=false;
						}
						// The wait releases the queue lock; any post, delayed enqueue or drag
						// notifies it, so it can return early with nothing due and pollNext may
						// give null.
						queue.wait(waitUntil);
					}
				}
				QueuedCommand current=pollNext();
				/* 2. process it */
				if (repaintPending && current!=null) {
					switch (current.type) {
					case 20:
					case 21:
					case 22:
					case 23:
						break;
					default:
						/* any event but a log event resumes the renderer */
						repaintPending = false;
						renderer.resume();
					}
				}
				// Nothing was due, so this pass only ticks the screens from the top non-modal one
				// upward.
				if (current==null) {
					if (this.screen.paused && !screen.screenStack.isEmpty()) {
						for (int i=screen.topNonModalIndex();i<this.screen.screenStack.size;i++) {
							this.screen.screenAt(i).tick(screen.elapsedMillis());
						}
					}
				} else
				try {
					switch (current.type) {
					case 40:
						current.runnable.run();
						break;
					case 51:
						remote.postData(current.time,current.data,current.arg1,current.byteArg);
						break;
					case 52:
						remote.postHold(current.time,current.arg1,current.byteArg);
						break;
					case 53:
						remote.postRelease(current.time,current.arg1,current.byteArg);
						break;
					case 54:
						remote.postStartVideo();
						break;
					case 56:
						remote.postStopVideo();
						break;
					case 57:
						remote.postTimed(current.time,current.arg1,current.byteArg);
						break;
					case 58:
						remote.postCommand(current.arg1,current.byteArg);
						break;
					case 1:
						target.postConnecting();
						break;
					case 3:
						target.postLogin();
						break;
					case 4:
						target.postTarget(current.arg2,current.reader);
						break;
					case 41:
						target.postUnknownClient();
						break;
					case 2:
						target.postEvent2();
						break;
					case 7:
						target.postAccessDenied();
						break;
					case 8:
						target.postFlags(current.firstFlag,current.secondFlag);
						break;
					case 10:
						if (screen != null){
							this.screen.setKey(current.arg1);
						}
						break;
					case 20:
						logger.logError(current.code, current.text,current.error);
						break;
					case 32:
						target.postRepaint();
						break;
					case 55:
						remote.postRaw(current.arg1,current.arg2,current.arg3,current.code,current.level,current.arg4);
						break;
					case 21:
						logger.logCode(current.level, current.code);
						break;
					case 62:
						if (current.command!=null) {
							current.command.execute(current.code);
							break;
						}
						// A message event without a command is logged with code 71 instead of
						// executed.
						logger.logCodeMessage((short) 2, (short) 71, "N");
						break;
					case 22:
						logger.logCodeMessage(current.level, current.code, current.text);
						break;
					case 30:
						current.textHandler.handle(current.text);
						break;
					case 31:
						current.timedTarget.checkTimeout(current.id);
						break;
					case 23:
						logger.logCodeMessageTime(current.level, current.code, current.text,current.time);
						break;
					case 33:
						hideTarget.hideNotify();
						break;
					case 14:
						if (screen != null){
							int x = current.arg1;
							int screenY = current.arg2;
							boolean moved;
							// Once a press turns into a drag it stays one until the next press or
							// release resets dirty.
							if (this.screen.dirty) {
								moved = true;
							} else {
								/* the pointer counts as dragged once it leaves the threshold around the press point */
								int threshold = this.screen.dragThreshold > 0 ? this.screen.dragThreshold : this.screen.viewHeight / 60;
								this.screen.dirty = Math.abs(screenY - this.screen.pressY) > threshold || Math.abs(x - this.screen.pressX) > threshold;
								moved = this.screen.dirty;
							}
							// Drags are delivered only while the pointer is over the layer that
							// received the press.
							if (moved && this.screen.pressedLayer != null && this.screen.pressedLayer == this.screen.findScreenAt(screenY)) {
								// Passes the movement since the last drag event, then the total x
								// and y offset from the press point.
								this.screen.pressedLayer.pointerDragged(this.screen.lastDragY - screenY, this.screen.pressX - x, this.screen.pressY - screenY, 1);
								this.screen.lastDragY = screenY;
								this.screen.dragCount++;
							}
						}
						break;
					case 13:
						if (screen != null) {
							int x=current.arg1;
							int screenY=current.arg2;
							if (this.screen.pressedLayer != null && this.screen.pressedLayer == this.screen.findScreenAt(screenY)) {
								// Captured before dirty is reset below, so the layer learns
								// whether this release ended a drag.
								boolean wasDragged = this.screen.dirty;
								// A drag lasting 300 ms or more scrolls by the distance left since
								// the last drag event.
								if (this.screen.dirty && System.currentTimeMillis() - this.screen.startTime >= 300L) {
									this.screen.pressedLayer.scroll(this.screen.lastDragY - screenY, 1);
									/* a quick drag keeps scrolling */
									if (System.currentTimeMillis() - this.screen.startTime < 500L) {
										this.screen.dragCount++;
										// dragCount was just incremented, so it is at least 1 and
										// cannot divide by zero; e.g. pressY 400, release at 100,
										// count 6 gives step 50, then scroll(50, 3) and scroll(25,
										// 6).
										int step = (this.screen.pressY - screenY) / this.screen.dragCount;
										this.screen.pressedLayer.scroll(step, this.screen.dragCount >> 1);
										this.screen.pressedLayer.scroll(step >> 1, this.screen.dragCount);
									}
									this.screen.lastDragY = screenY;
								}
								this.screen.pressedLayer.pointerReleased(x, screenY, wasDragged);
							}
							// Reset even when the release lands on another layer, so the next drag
							// never uses a stale press.
							this.screen.dirty = false;
							this.screen.pressedLayer = null;
						}
						break;
					case 12:
						if (screen != null){
							int x=current.arg1;
							int screenY=current.arg2;
							screen.startTime = System.currentTimeMillis();
							screen.lastDragY = screenY;
							screen.pressY = screenY;
							screen.pressX = x;
							screen.dirty = false;
							screen.dragCount = 0;
							screen.pressedLayer = screen.findScreenAt(screenY);
							if (screen.pressedLayer != null) {
								screen.pressedLayer.pointerPressed(x, screenY);
							}
						}
						break;
					case 60:
						if (screen != null){
							this.screen.setPaused(current.firstFlag);
						}
						break;
					case 61:
						// Takes effect on the next empty-queue wait, which then lasts up to 30
						// days.
						paused=true;
						break;
					case 9:
						if (screen != null){
							Screen layer = this.screen.currentScreen();
							if (layer != null) {
								layer.onKeyEvent(current.arg1);
							}
						}
						break;
					case 11:
						if (screen != null){
							Screen layer = screen.currentScreen();
							if (layer != null) {
								try {
									// A failing repeat handler is logged with code 111 here
									// instead of reaching the outer handler.
									layer.onKeyRepeat(current.arg1);
								} catch (Exception ex) {
									screen.logger.logCodeMessage((short) 1, (short) 111, ex.getMessage());
								}
							}
						}
						break;
					case 59:
						this.remote.postSetting(current.arg1);
						break;
					default:
						/* unknown event type */
						logger.logCodeMessageTime((short) 2, (short) 70, null, current.type);
					}
				} catch (Exception ers) {
					// A failing event is logged with its type and the loop goes on to paint and
					// repeat keys.
					logger.logError((short) 91, Integer.toString(current.type),ers);
				}

				{
					/* 3. draw */
					screen.paint();
				}
				/* 4. post a repeat event if this key still repeats */
				synchronized (queue) {
					if (this.heldKey != 0) {
						long now= System.currentTimeMillis();
						Screen layer = screen.currentScreen();
						boolean keyRepeated=layer != null ? layer.acceptsRepeat(this.heldKey) : false;
						// A held key keeps repeating only while the current screen accepts it and
						// a press or repeat came within the last 1500 ms; repeats begin 500 ms
						// after the key went down.
						if (keyRepeated && now-this.lastKeyAt <= 1500L) {
							if (now-this.keyDownAt > 500L) {
								// post takes the queue lock again; Java monitors are reentrant, so
								// this does not block.
								this.post(new QueuedCommand(11,this.heldKey)); // resend repeat event
							}
						} else {
							this.heldKey = 0; // repeat expired - forget key held
						}
					}
				}
			} catch (Throwable thr) {
				// A failure while logging is swallowed so that no Throwable ends the loop; only
				// clearing running does.
				try {
					logger.logError((short) 71,thr.toString(),thr);
				} catch (Throwable throwable) {
					// error while logging - ignored
				}
			}
		}
    }
    /**
     * Places the command at the correct location in the timed events queue.
     * <p>
     * Returns an opaque ID for this event.
     *
     * @param eventContainer The reader that is called when the event is due.
     * @param timeOfEvent The delay in milliseconds from now.
     * @return An opaque unique ID for this event.
     */
    public final int enqueueDelayed(ByteStream eventContainer,long timeOfEvent) {
        // An absolute due time; a zero or negative delay makes the event due on the next loop
        // pass.
        long k=System.currentTimeMillis()+timeOfEvent;
		QueuedCommand plStart=new QueuedCommand(eventContainer, k, nextId());
		synchronized (queue) {
			if (this.timedQueue.isEmpty()) { this.timedQueue.add(plStart); }
			else {
				int i=0;
				final int len = timedQueue.size;
				// The strict comparison puts a new event after existing ones with the same due
				// time, so ties run in enqueue order.
				while (i<len && plStart.dueAt > ((QueuedCommand)this.timedQueue.get(i)).dueAt) {
					i++;
				}
				/* insert at index i */
				ObjectList list = this.timedQueue;
				if (i < 0 || i > list.size) {
					throw new IndexOutOfBoundsException();
				}
				// Grow first, because the shift below writes one slot past the current size.
				if (list.size >= list.elements.length) {
					list.grow();
				}
				for (int index = list.size; index > i; index--) {
					list.elements[index] = list.elements[index - 1];
				}
				list.elements[i] = plStart;
				list.size++;
			}
			// Wakes the loop so it recomputes its wait against a possibly earlier due time.
			queue.notifyAll();
        }
		return plStart.id;
	}
    /**
     * Records the time of the last input.
     *
     * @param lastInputAt The time of the input.
     */
	private void setLastInputAt(long lastInputAt) {
		synchronized (stateLock) {
			this.lastInputAt = lastInputAt;
		}
	}
	/**
	 * A simple wrapper to set the {@link #screen} field to the given value.
	 *
	 * @param screen The new referenced object.
	 */
    	public final void setScreen(ScreenManager screen) {
        this.screen = screen;
	}
	/**
	 * Records the time that the window was shown.
	 */
	public final void showNotify() {
		long now = System.currentTimeMillis();
		synchronized (stateLock) {
			this.shownAt = now;
		}
	}
	public final void postMessage(Command com,String str){

		setLastInputAt(System.currentTimeMillis());

		this.post(new QueuedCommand(com,str));
	}
	public final void ignoreKey(int code) { }

	private QueuedCommand pollNext() {
		synchronized (this.queue) {
			QueuedCommand current=null;
			boolean isTimedQueue=!this.timedQueue.isEmpty() &&
					((QueuedCommand)this.timedQueue.get(0)).isDue();

			// A due timed event is served before anything in the ordinary queue.
			if (isTimedQueue) current=(QueuedCommand)this.timedQueue.removeAt(0);
			else {
				if (!this.queue.isEmpty())
					current=(QueuedCommand)this.queue.removeAt(0);
			}
			return current;
		}
	}
	private int nextId() {
		synchronized (this.idLock) {
			// On overflow the counter restarts at 0, so ids are never negative and -1 can mark "no
			// event"; ids may repeat after wrapping.
			if (++this.idCounter < 0) { idCounter = 0; }
			return this.idCounter;
		}
	}
}
