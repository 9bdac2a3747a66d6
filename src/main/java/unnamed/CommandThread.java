/*
 * Runs a low-priority background thread that takes store requests from queues and carries them out
 * against a byte store, reporting each result to a target callback. Callers on other threads
 * enqueue commands through the request methods. All queue access synchronizes on the commands
 * list, which is also the monitor the worker waits on. Searches (type 202) sit in a separate queue
 * that is served only while the screen manager reports being at root. Enqueuing a search does not
 * wake the worker, so wakeWorker or a later command is needed. When the store is not ready, each
 * command gets a fallback answer instead.
 */
package unnamed;

public final class CommandThread extends Thread implements ByteStream {

	/**
	 * One shared close command that requestClose puts in the queue in place of everything pending.
	 */
	private static final Object CLOSE_COMMAND = new QueuedCommand(205);
	private final ByteStream resources;
	private final ByteStream store;
	private final ByteStream logger;
	private final ScreenManager manager;
	private final ByteStream target;
	private final ObjectList commands;
	private final ObjectList searches;
	/**
	 * Set false only by a close command, so the loop ends after that pass.
	 */
	private boolean running;

	
	public CommandThread(final ByteStream logger, final ByteStream target, final ByteStream store, final ScreenManager manager, final ByteStream resources) {
		this.commands = new ObjectList();
		this.searches = new ObjectList();
		this.running = true;
		this.logger = logger;
		this.target = target;
		this.store = store;
		this.manager = manager;
		this.resources = resources;
		this.setPriority(Thread.MIN_PRIORITY);
		// The thread starts from the constructor; every field is assigned before this call, so run
		// never sees an unset field.
		this.start();
	}
	
	
	/**
	 * Requests the store to be cleared.
	 */
	public final void requestFlush() {
		this.enqueue(new QueuedCommand(204));
	}
	
	
	/**
	 * Requests the store be closed.
	 */
	public final void requestClose() {
		// Pending commands are dropped so the close runs next, but the search queue is left as it
		// is; because run prefers searches while at root, pending searches may still be served
		// before the close.
		synchronized(this.commands) {
			this.commands.clear();
			this.commands.add(CLOSE_COMMAND);
			this.commands.notifyAll();
		}
	}
	
	
	/**
	 * Requests one of the stored records.
	 * 
	 * @param key
	 * @param ref
	 */
	public final void requestRecord(final long key, final int ref) {
		// The key travels in the command's time field, and the byte 1 comes back to the target as
		// byteArg.
		this.enqueue(new QueuedCommand(201, key, ref, (byte)1));
	}
	
	
	/**
	 * Requests the size of the local store.
	 */
	public final void requestSize() {
		this.enqueue(new QueuedCommand(207));
	}
	
	
	/**
	 * Queues a search in the resource cache; the result is added to the local store.
	 * 
	 * @param imageId
	 */
	public final void requestSearch(final int imageId) {
		// Enqueued without a notify, so the search waits until the worker wakes for another
		// reason.
		this.enqueue(new QueuedCommand(202, imageId, (byte)1));
	}
	
	
	/**
	 * Wakes the worker thread if searches are pending.
	 */
	public final void wakeWorker() {
		synchronized(this.commands) {
			if (!this.searches.isEmpty()) {
				this.commands.notifyAll();
			}
		}
	}
	
	
	
	/**
	 * Deletes one of the records cached to the local store.
	 * 
	 * @param key
	 * @param ref
	 * @param mode
	 */
	public final void requestDelete(final long key, final int ref, final byte mode) {
		this.enqueue(new QueuedCommand(203, key, ref, mode));
	}


	/**
	 * Lets the command thread execute the commands in the queue.
	 */
	public final void run() {
		while (this.running) {
			try {
				QueuedCommand next = null;
				synchronized(this.commands) {
					// Waits only when nothing can be served right now: no plain commands, and
					// either not at root or no searches. It is a single wait, not a loop, so after
					// a wakeup the checks below may find nothing, leaving next null; the outer
					// loop then goes round again.
					if(this.commands.isEmpty() && (!this.manager.isAtRoot() || this.searches.isEmpty())) {
						try {
							this.commands.wait();
						}
						catch (final InterruptedException ie) {
							// Ignore.
						}
					}
					// While at root, searches take priority over plain commands.
					if(this.manager.isAtRoot() && (!this.searches.isEmpty())) {
						next = (QueuedCommand)this.searches.removeAt(0);
					}
					else if(! this.commands.isEmpty()) {
						next = (QueuedCommand)this.commands.removeAt(0);
					}
				}
				if (next != null) {
					if (this.store.isReady()) {
						QueuedCommand cmd = next;
						CommandThread thread = this;

						switch (cmd.type) {
							case 205:
								thread.running = false;
								thread.store.close();
								break;

							case 203:
								// Deletes by the key held in time, then echoes key, ref and mode
								// back to the target.
								thread.store.deleteRecord(cmd.time);
								thread.target.recordDeleted(cmd.time, cmd.arg1, cmd.byteArg);
								break;

							case 207:
								thread.target.reportSize(thread.store.size());
								break;

							case 204:
								thread.store.clear();
								thread.target.cleared();
								break;

							case 201:
								final byte[] record;
								if((record = thread.store.readRecord(cmd.time)) == null) {
									thread.target.recordMissing(cmd.time, cmd.arg1, cmd.byteArg);
								}
								else {
									thread.target.recordData(cmd.time, record, cmd.arg1, cmd.byteArg);
								}
								break;

							case 206:
								// Count comes from arg1, which is 3 from requestBenchmark. Record
								// j holds 1000*(j+1) bytes, so three successful writes give 1000,
								// 2000 and 3000 bytes, with bytesWritten 6000 and writes 3. The
								// loop stops at the first -1 id, leaving j as the number stored.
								int count = cmd.arg1;
								int bytesWritten = 0;
								int bytesRead = 0;
								short writes = 0;
								short reads = 0;
								int writeMillis = 0;
								int readMillis = 0;
								long start = 0;
								long end = 0;
								final long[] ids = new long[count];;

								int j;
								for(j = 0; j < count; ++j) {
									final byte[] data = new byte[1000 * (j + 1)];
									start = System.currentTimeMillis();
									final long id = this.store.addRecord(data);
									end = System.currentTimeMillis();
									if(id == -1L) {
										break;
									}

									bytesWritten += data.length;
									writes = (short)(writes + 1);
									writeMillis = (int)(writeMillis + (end - start));
									ids[j] = id;
								}

								int k;
								// Only the j stored records are read back; a null read adds no
								// time, count or bytes.
								for(k = 0; k < j; ++k) {
									start = System.currentTimeMillis();
									final byte[] readBack = this.store.readRecord(ids[k]);
									end = System.currentTimeMillis();
									if(readBack != null) {
										readMillis = (int)(readMillis + (end - start));
										reads = (short)(reads + 1);
										bytesRead += readBack.length;
									}
								}

								// Deletes the test records so the benchmark leaves no data behind.
								for(k = 0; k < j; ++k) {
									this.store.deleteRecord(ids[k]);
								}

								this.target.reportBenchmark(bytesRead, bytesWritten, readMillis, reads, writes, writeMillis);
								break;

							case 202:
								final byte[] data;
								// When the resources have no match, no callback is made for this
								// search.
								if((data = thread.resources.find(cmd.arg1, cmd.byteArg)) == null) {
									break;
								}
								final long id;
								// An id of -1 means the store did not accept the data, and it is
								// reported to the target as notFound.
								if(((id = thread.store.addRecord(data)) == -1L)) {
									thread.target.notFound(cmd.arg1, cmd.byteArg);
								}
								else {
									thread.target.recordFound(id, cmd.arg1, cmd.byteArg);
								}
								break;

							default:
								// Unknown command types are logged with the type as the value.
								thread.logger.logCodeMessageTime((short)2, (short)115, null, cmd.type);
								break;
						}
						// If the store is no longer ready after this command, the target is told
						// done.
						if(!this.store.isReady()) {
							this.target.done();
						}
					}
					else {
						QueuedCommand cmd = next;
						CommandThread thread = this;

						// Fallback answers for a store that is not ready: the size is 0, reads are
						// missing, the benchmark reports done, deletes and searches are dropped,
						// and clear and close still run.
						switch (cmd.type) {
							case 205:
								thread.running = false;
								thread.store.close();
								break;

							case 207:
								thread.target.reportSize(0);
								break;

							case 204:
								thread.store.clear();
								thread.target.cleared();
								break;

							case 201:
								thread.target.recordMissing(cmd.time, cmd.arg1, cmd.byteArg);
								break;

							case 206:
								thread.target.done();
								break;

							case 203:
							case 202:
								break;

							default:
								thread.logger.logCodeMessageTime((short)2, (short)115, null, cmd.type);
								break;
						}
					}
					// Yields after each command so that, at minimum priority, this thread gives
					// way to others.
					yield();
				}
			}
			catch (final Throwable ex) {
				// Any throwable from one pass is logged and the loop goes on; a failure of the
				// logger itself is swallowed so the thread keeps running.
				try {
					this.logger.logError((short)125, ex.toString(), ex);
				}
				catch (final Throwable ex1) {
					// Ignore.
				}
			}
		}
	}
	
	
	/**
	 * Executes benchmarking and sends results back.
	 */
	public final void requestBenchmark() {
		this.enqueue(new QueuedCommand(206, 3));
	}
	
	
	/**
	 * Adds a new command into its queue; searches are kept in a separate queue.
	 * @param command
	 */
	private void enqueue(final QueuedCommand command) {
		synchronized(this.commands) {
			// Searches are queued without notify; every other type wakes the worker.
			if(command.type == 202) {
				this.searches.add(command);
			}
			else {
				this.commands.add(command);
				this.commands.notifyAll();
			}
		}
	}
	
}
