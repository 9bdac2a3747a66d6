package unnamed;

public final class CommandThread extends Thread implements ByteStream {

	private static final Object CLOSE_COMMAND = new QueuedCommand(205);
	private final ByteStream index;
	private final ByteStream store;
	private final ByteStream errorSink;
	private final ScreenManager connection;
	private final ByteStream target;
	private final ObjectList commands;
	private final ObjectList searches;
	private boolean running;

	
	public CommandThread(final ByteStream errorSink, final ByteStream target, final ByteStream store, final ScreenManager connection, final ByteStream index) {
		this.commands = new ObjectList();
		this.searches = new ObjectList();
		this.running = true;
		this.errorSink = errorSink;
		this.target = target;
		this.store = store;
		this.connection = connection;
		this.index = index;
		this.setPriority(Thread.MIN_PRIORITY);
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
		synchronized(this.commands) {
			this.commands.clear();
			this.commands.add(CLOSE_COMMAND);
			this.commands.notifyAll();
		}
	}
	
	
	/**
	 * Requests one of the stored records.
	 * 
	 * @param key1
	 * @param key2
	 */
	public final void requestRecord(final long key1, final int key2) {
		this.enqueue(new QueuedCommand(201, key1, key2, (byte)1));
	}
	
	
	/**
	 * Requests the size of the local store.
	 */
	public final void requestSize() {
		this.enqueue(new QueuedCommand(207));
	}
	
	
	/**
	 * Queues a search in the index; the result is added to the local store.
	 * 
	 * @param key1
	 */
	public final void requestSearch(final int key1) {
		this.enqueue(new QueuedCommand(202, key1, (byte)1));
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
	 * @param key1
	 * @param key2
	 * @param key3
	 */
	public final void requestDelete(final long key1, final int key2, final byte key3) {
		this.enqueue(new QueuedCommand(203, key1, key2, key3));
	}


	/**
	 * Lets the command thread execute the commands in the queue.
	 */
	public final void run() {
		while (this.running) {
			try {
				QueuedCommand next = null;
				synchronized(this.commands) {
					if(this.commands.isEmpty() && (!this.connection.isAtRoot() || this.searches.isEmpty())) {
						try {
							this.commands.wait();
						}
						catch (final InterruptedException ie) {
							// Ignore.
						}
					}
					if(this.connection.isAtRoot() && (!this.searches.isEmpty())) {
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
								final byte[] dk;
								if((dk = thread.store.readRecord(cmd.time)) == null) {
									thread.target.recordMissing(cmd.time, cmd.arg1, cmd.byteArg);
								}
								else {
									thread.target.recordData(cmd.time, dk, cmd.arg1, cmd.byteArg);
								}
								break;

							case 206:
								int bc = cmd.arg1;
								CommandThread t = thread;
								int byw = 0;
								int bnw = 0;
								short noo = 0;
								short mr = 0;
								int truw = 0;
								int trur = 0;
								long ns = 0;
								long nl = 0;
								final long[] ids = new long[bc];;

								int j;
								for(j = 0; j < bc; ++j) {
									final byte[] data = new byte[1000 * (j + 1)];
									ns = System.currentTimeMillis();
									final long id = t.store.addRecord(data);
									nl = System.currentTimeMillis();
									if(id == -1L) {
										break;
									}

									byw += data.length;
									noo = (short)(noo + 1);
									truw = (int)(truw + (nl - ns));
									ids[j] = id;
								}

								int wrdk;
								for(wrdk = 0; wrdk < j; ++wrdk) {
									ns = System.currentTimeMillis();
									final byte[] rd = t.store.readRecord(ids[wrdk]);
									nl = System.currentTimeMillis();
									if(rd != null) {
										trur = (int)(trur + (nl - ns));
										mr = (short)(mr + 1);
										bnw += rd.length;
									}
								}

								for(wrdk = 0; wrdk < j; ++wrdk) {
									t.store.deleteRecord(ids[wrdk]);
								}

								t.target.reportBenchmark(bnw, byw, trur, mr, noo, truw);
								break;

							case 202:
								final byte[] data;
								if((data = thread.index.find(cmd.arg1, cmd.byteArg)) == null) {
									break;
								}
								final long id;
								if(((id = thread.store.addRecord(data)) == -1L)) {
									thread.target.notFound(cmd.arg1, cmd.byteArg);
								}
								else {
									thread.target.recordFound(id, cmd.arg1, cmd.byteArg);
								}
								break;

							default:
								thread.errorSink.logCodeMessageTime((short)2, (short)115, null, cmd.type);
								break;
						}
						if(!this.store.isReady()) {
							this.target.done();
						}
					}
					else {
						QueuedCommand cmd = next;
						CommandThread thread = this;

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
								thread.errorSink.logCodeMessageTime((short)2, (short)115, null, cmd.type);
								break;
						}
					}
					yield();
				}
			}
			catch (final Throwable ex) {
				try {
					this.errorSink.logError((short)125, ex.toString(), ex);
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
