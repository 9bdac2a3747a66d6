/*
 * Sends records to a peer in chunks over a transport. queue stores the data as pending, sends a
 * type 59 header with the id and byte count, and sends a first batch of type 60 chunks. A later
 * type 62 message from the peer names a pending record, a packet count and a size, and drain sends
 * that many more chunks. Once the data is used up, the record leaves pendingData, and store.adjust
 * is called if pendingKeys holds a key for it.
 */
package unnamed;

public final class SyncedRecordStore implements ByteStream {

	public final ByteStream transport;
	public final GlyphMap pendingKeys;
	public final GlyphMap pendingData;
	private final RecordReader store;


	public SyncedRecordStore(final ByteStream transport, final RecordReader store) {
		this.transport = transport;
		this.store = store;
		this.pendingData = new GlyphMap((byte)0);
		this.pendingKeys = new GlyphMap((byte)0);
	}


	public final void handle(final int type, final ByteStream in) {
		switch (type) {
			case 62: {
				final short recordId = in.readShort();
				final byte packets = in.readByte();
				int packetSize = in.readShort();

				if (this.pendingData.contains(recordId)) {
					this.drain(recordId, (ByteStream)this.pendingData.get(recordId), packets, packetSize);
				}
				break;
			}
		}
	}


	public final void register(final IntList capabilities) {
		// Declares 62 as the message type handle accepts.
		capabilities.add(62);
	}


	public final void reset() {
		// Drops only the pending data; pendingKeys is left as it is.
		this.pendingData.clear();
	}


	public final void queue(final short recordId, final ByteStream recordData, final byte packets, final short packetSize) {
		this.pendingData.put(recordId, recordData);
		final ByteStream out = new ByteArrayStream();
		this.transport.encode((byte)59, out);
		out.writeShort(recordId);
		out.writeInt(recordData.remaining());
		this.transport.outbox().send(out);

		
		this.drain(recordId, recordData, packets, packetSize);
	}


	private void drain(final short recordId, final ByteStream recordData, final int packets, final int packetSize) {
		// At most packets chunks go out per call, fewer if the data runs out first; any remainder
		// stays pending for the next type 62 request.
		for (int i = 0; i < packets && recordData.remaining() > 0; ++i) {
			final ByteStream out = new ByteArrayStream();
			this.transport.encode((byte)60, out);
			out.writeShort(recordId);
			out.writeFrom(recordData, packetSize);
			this.transport.outbox().send(out);
		}
		if (recordData.remaining() <= 0) {
			this.pendingData.remove(recordId);
			final Integer recordKey = (Integer)this.pendingKeys.get(recordId);
			if (recordKey != null) {
				this.store.adjust(1, recordKey.intValue());
			}
		}
	}


}
