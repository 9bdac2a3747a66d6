/*
 * Keeps integer-keyed settings whose values are Long, String, Integer, String[] or int[], and
 * saves them as one blob in a record store. The constructor loads the saved blob. If that fails,
 * or the stored version under key 26 differs from the given one, it layers entries from the
 * configuration stream and the migrated legacy blob onto the map, stamps the version and writes
 * everything out. Setters change the map only when the value differs, then flush. Flush writes the
 * whole map unless batching holds it back. The map object is the lock for reads and updates. Built
 * without a record store, the settings stay in memory.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class PropertyStore implements ByteStream {

	private final ByteStream recordStore;
	private final GlyphMap properties;
	private final ByteStream logger;
	private boolean dirty;
	private long dirtySince;
	private boolean batching;
	
	/**
	 * Sentinel for type code 5: read back, it removes its key instead of storing a value.
	 */
	private static Object NULL_MARKER = new Object();


	public PropertyStore(final ByteStream logger) {
		this.properties = new GlyphMap((byte)0);
		this.logger = logger;
		this.recordStore = null;
		this.setDirty(false);
		this.batching = false;
	}


	public PropertyStore(final ByteStream recordStore, final InputStream configuration, final ByteStream logger, final String version) {
		this.properties = new GlyphMap((byte)0);
		this.recordStore = recordStore;
		this.logger = logger;
		this.setDirty(false);
		this.batching = false;
		this.dirtySince = Long.MIN_VALUE;
		// loadProperties fills the map even when only the version differs, so configuration and
		// legacy entries overwrite saved ones with the same key. With a null version, only a
		// failed load triggers the rebuild.
		if ((!this.loadProperties(this.properties)) || ((version != null) && (!version.equals(getString(26))))) {
			if (configuration != null) {
				readStream(this.properties, configuration);
			}
			this.loadLegacyProperties();
			if (version != null) {
				setString(26, version);
			}
			this.setDirty(true);
			this.flush();
		}
	}
	
	
	private static boolean readAllEntries(final GlyphMap properties, final ByteStream source) {
		// Reads entries until the source is empty; bad data surfaces as an exception from the
		// readers, which the callers catch, so true is the only value returned.
		while (source.remaining() > 0) {
			readEntry(source, properties);
		}
		return true;
	}
	
	
	/**
	 * Each entry is written as a short key, a type byte, then the value. Arrays give a short count
	 * and then their elements from the last index down; readValue also fills from the last index
	 * down, so positions survive the round trip. Returns the bytes written, taken from the change
	 * in position.
	 */
	public static int writeTo(final ByteStream destination, final PropertyStore properties) {
		final GlyphMap map = properties.properties;
		final int startPosition = destination.getPosition();
		final int[] keys = map.keys();
		int i = keys.length;
		while (--i >= 0) {
			destination.writeShort((short)keys[i]);
			Object object;
			if ((object = map.get(keys[i])) instanceof Long) {
				destination.writeByte((byte)1);
				destination.writeLong(((Long)object).longValue());
			}
			else if (object instanceof String) {
				destination.writeByte((byte)2);
				destination.writeString((String)object);
			}
			else if (object instanceof Integer) {
				destination.writeByte((byte)3);
				destination.writeInt(((Integer)object).intValue());
			}
			else if (object instanceof String[]) {
				destination.writeByte((byte)4);
				final String[] array = (String[])object;
				destination.writeShort((short)array.length);
				int j = array.length;
				while (--j >= 0) {
					destination.writeString(array[j]);
				}
			}
			else if (object instanceof int[]) {
				destination.writeByte((byte)6);
				final int[] array2 = (int[])object;
				destination.writeShort((short)array2.length);
				int k = array2.length;
				while (--k >= 0) {
					destination.writeInt(array2[k]);
				}
			}
			else if (object == NULL_MARKER) {
				destination.writeByte((byte)5);
			}
		}
		final int endPosition = destination.getPosition();
		return endPosition - startPosition;
	}


	/**
	 * Each getter returns null both when the key is absent and when it holds a value of another
	 * type.
	 */
	public final Integer getInteger(final int key) {
		synchronized (this.properties) {
			final Object object = this.properties.get(key);
			if (!(object instanceof Integer)) {
				return null;
			}
			return (Integer)object;
		}
	}
	
	
	public final int[] getIntArray(final int key) {
		synchronized (this.properties) {
			final Object object = this.properties.get(key);
			if (!(object instanceof int[])) {
				return null;
			}
			return (int[])object;
		}
	}


	public final Long getLong(final int key) {
		synchronized (this.properties) {
			final Object object = this.properties.get(key);
			if (!(object instanceof Long)) {
				return null;
			}
			return (Long)object;
		}
	}


	public final String getString(final int key) {
		synchronized (this.properties) {
			final Object object = this.properties.get(key);
			if (!(object instanceof String)) {
				return null;
			}
			return (String)object;
		}
	}
	
	
	public final String[] getStringArray(final int property) {
		synchronized (this.properties) {
			final Object object = this.properties.get(property);
			if (!(object instanceof String[])) {
				return null;
			}
			return (String[])object;
		}
	}


	public final void setRevision(final int revision) {
		synchronized (this.properties) {
			// The revision is kept as an Integer under key 35.
			final Integer n = this.getInteger(35);
			if (n == null || n.intValue() != revision) {
				this.putValue(35, new Integer(revision));
			}
			// Flush runs even when nothing changed, so any setter call can write out a batched
			// change that has grown older than a second.
			this.flush();
		}
	}


	public final void setLong(final int key, final long value) {
		synchronized (this.properties) {
			final Long n = this.getLong(key);
			if (n == null || n.longValue() != value) {
				this.putValue(key, new Long(value));
			}
			this.flush();
		}
	}


	public final void setString(final int key, final String value) {
		synchronized (this.properties) {
			final String s = this.getString(key);
			if (s == null || !s.equals(value)) {
				this.putValue(key, value);
			}
			this.flush();
		}
	}
	
	
	/**
	 * Turning batching off writes pending changes at once; flush also switches batching off
	 * whenever it writes.
	 */
	public final void setBatching(final boolean batch) {
		this.batching = batch;
		if (!batch) {
			this.flush();
		}
	}


	/**
	 * Merges the entries into the current map rather than replacing it, removes keys marked with
	 * type 5, then saves.
	 */
	public final void restore(final ByteStream newProperties) {
		synchronized (this.properties) {
			readAllEntries(this.properties, newProperties);
			this.setDirty(true);
			this.flush();
		}
	}


	private static void readEntry(final ByteStream buffer, final GlyphMap currentProperties) {
		final short key = buffer.readShort();
		final Object value = readValue(buffer);
		// An unknown type code gives null, and the entry is skipped.
		if (value != null) {
			if (value == NULL_MARKER) {
				currentProperties.remove(key);
			}
			else {
				currentProperties.put(key, value);
			}
		}
	}


	private static Object readValue(final ByteStream source) {
		final byte type = source.readByte();
		if (type == 1) {
			return new Long(source.readLong());
		}
		if (type == 2) {
			return source.readString();
		}
		if (type == 3) {
			return new Integer(source.readInt());
		}
		if (type == 4) {
			final String[] array = new String[source.readShort()];
			int i = array.length;
			while (--i >= 0) {
				array[i] = source.readString();
			}
			return array;
		}
		if (type == 6) {
			final int[] array2 = new int[source.readShort()];
			int j = array2.length;
			while (--j >= 0) {
				array2[j] = source.readInt();
			}
			return array2;
		}
		if (type == 5) {
			return PropertyStore.NULL_MARKER;
		}
		return null;
	}


	private void loadLegacyProperties() {
		// The legacy blob holds name and value pairs; only five names are mapped, to keys 1 to 5,
		// and the rest are dropped. The blob is deleted only after every pair is read; on an
		// exception it is logged and kept.
		final byte[] data = this.recordStore.readBlob("PropertiesStore_v01");
		if (data == null) {
			return;
		}
		try {
			final ByteStream byteArrayStream = new ByteArrayStream(data);
			while (byteArrayStream.remaining() > 0) {
				final String name = byteArrayStream.readString();
				final Object value = readValue(byteArrayStream);
				int k = -1;

				int n = -1;
				if (name.equals("httpcont")) {
					n = 0;
				}
				else if (name.equals("bbext")) {
					n = 1;
				}
				else if (name.equals("cid")) {
					n = 2;
				}
				else if (name.equals("flags")) {
					n = 3;
				}
				else if (name.equals("platinf")) {
					n = 4;
				}
				switch (n) {
					case 0: {
						k = 1;
						break;
					}
					case 1: {
						k = 2;
						break;
					}
					case 2: {
						k = 3;
						break;
					}
					case 3: {
						k = 4;
						break;
					}
					case 4: {
						k = 5;
						break;
					}
				}
				if (k != -1) {
					this.properties.put(k, value);
				}
			}
			this.recordStore.deleteBlob("PropertiesStore_v01");
		}
		catch (final Exception ex) {
			this.logger.logError((short)118, null, ex);
		}
	}
	
	
	private boolean readStream(final GlyphMap newProperties, final InputStream fis) {
		try {
			final ByteStream byteStream = RecordReader.read(fis);
			if (byteStream != null) {
				try {
					// Stops once one byte or less remains; such a trailing byte is not read as an
					// entry.
					while (byteStream.remaining() > 1) {
						readEntry(byteStream, newProperties);
					}
					return true;
				}
				catch (final Exception ex) {
					this.logger.logError((short)119, null, ex);
					return false;
				}
			}
		}
		catch (final IOException ex2) {
			this.logger.logError((short)120, null, ex2);
		}
		return false;
	}


	/**
	 * True only when the current blob exists and parses. A parse failure deletes the blob so the
	 * next start rebuilds it; entries read before the failure stay in the map.
	 */
	private boolean loadProperties(final GlyphMap currentProperties) {
		final byte[] data = this.recordStore.readBlob("PropertiesStore_v02");
		if (data != null) {
			try {
				return readAllEntries(currentProperties, new ByteArrayStream(data));
			}
			catch (final Exception ex) {
				this.recordStore.deleteBlob("PropertiesStore_v02");
			}
		}
		return false;
	}


	/**
	 * dirtySince keeps the time of the first unsaved change, not the latest, and is reset only
	 * when the store becomes clean.
	 */
	private void setDirty(final boolean dirty) {
		this.dirty = dirty;
		if (dirty) {
			if (this.dirtySince == Long.MIN_VALUE) {
				this.dirtySince = System.currentTimeMillis();
			}
		}
		else {
			this.dirtySince = Long.MIN_VALUE;
		}
	}


	private void putValue(final int key, final Object value) {
		this.properties.put(key, value);
		this.setDirty(true);
	}


	private void flush() {
		if (this.recordStore == null) {
			return;
		}
		if (this.dirty) {
			// Batched changes are written anyway once they are older than a second
			final boolean flush = this.dirtySince != Long.MIN_VALUE && System.currentTimeMillis() - this.dirtySince > 1000L;
			// Example: with batching on, a change at t=0 is not written by a flush at t=500 but is
			// written at t=1200, which also ends batching.
			if (!this.batching || flush) {
				this.batching = false;
				final ByteArrayStream byteArrayStream = new ByteArrayStream();
				writeTo(byteArrayStream, this);
				byteArrayStream.flip();
				final boolean writeBlob = this.recordStore.writeBlob("PropertiesStore_v02", byteArrayStream);
				// If the write fails, the store stays dirty with its original dirtySince, so the
				// next flush tries again.
				if (writeBlob) {
					this.setDirty(false);
				}
			}
		}
	}


}
