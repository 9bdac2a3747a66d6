package unnamed;

public final class SyncedRecordStore implements ByteStream {

	public final ByteStream transport;
	public final GlyphMap pendingCounts;
	public final GlyphMap pendingData;
	private final RecordReader codec;


	public SyncedRecordStore(final ByteStream transport, final RecordReader rs) {
		this.transport = transport;
		this.codec = rs;
		this.pendingData = new GlyphMap((byte)0);
		this.pendingCounts = new GlyphMap((byte)0);
	}


	public final void handle(final int command, final ByteStream pr) {
		switch (command) {
			case 62: {
				final short key1 = pr.readShort();
				final byte b = pr.readByte();
				int key2 = pr.readShort();

				if (this.pendingData.contains(key1)) {
					this.drain(key1, (ByteStream)this.pendingData.get(key1), (int)b, (int)key2);
				}
				break;
			}
		}
	}


	public final void register(final IntList capabilities) {
		capabilities.add(62);
	}


	public final void reset() {
		this.pendingData.clear();
	}


	public final void queue(final short recordId, final ByteStream recordData, final byte packets, final short packetSize) {
		this.pendingData.put((int)recordId, (Object)recordData);
		final SyncedRecordStore dr = this;
		final ByteStream pr2 = new ByteArrayStream();
		dr.transport.encode((byte)59, pr2);
		pr2.writeShort(recordId);
		pr2.writeInt(recordData.remaining());
		dr.transport.outbox().send(pr2);

		
		this.drain(recordId, recordData, (int)packets, (int)packetSize);
	}


	private void drain(final short recordId, final ByteStream recordData, final int packets, final int packetSize) {
		for (int key = 0; key < packets && recordData.remaining() > 0; ++key) {
			final SyncedRecordStore dr = this;
			final ByteStream pr = new ByteArrayStream();
			dr.transport.encode((byte)60, pr);
			pr.writeShort(recordId);
			pr.writeFrom(recordData, packetSize);
			dr.transport.outbox().send(pr);
		}
		if (recordData.remaining() <= 0) {
			this.pendingData.remove((int)recordId);
			final Integer key2 = (Integer)this.pendingCounts.get((int)recordId);
			if (key2 != null) {
				this.codec.adjust(1, key2.intValue());
			}
		}
	}


}
