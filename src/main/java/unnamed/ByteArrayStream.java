/*
 * Growable big-endian byte buffer that is written and read through one cursor. Writes advance
 * position and grow the backing array on demand, flip() turns the written bytes into a readable
 * range, and reads consume bytes from position up to limit. Strings travel as an unsigned 16-bit
 * byte count followed by UTF-8 bytes; writeString encodes them and readString decodes them through
 * decodeUtf8. Every read checks limit - position first and throws
 * IllegalStateException("underflow") when too few bytes remain, while writes throw "overflow" when
 * growth cannot make room below limit.
 */
package unnamed;

public final class ByteArrayStream implements ByteStream {

   /**
    * Backing array; it is public and is replaced by a new array whenever ensureCapacity grows, so
    * references held elsewhere go stale after a growing write.
    */
   public byte[] data;

   /**
    * End of the readable or writable range; it equals capacity until flip() lowers it to the
    * written length.
    */
   public int limit;

   public int position = 0;

   public ByteArrayStream() {
      // Default capacity of 20 bytes; writes grow it as needed.
      this(20);
   }

   public ByteArrayStream(int initialCapacity) {
      this(new byte[initialCapacity]);
   }

   public ByteArrayStream(byte[] data) {
      this.data = data;
      // A wrapped array starts fully readable, with position 0 and limit at its length, so it can
      // be read without flip().
      limit = this.data.length;
   }

   public static String nonNull(String s) {
      if (s == null) {
         return "";
      }
      return s;
   }

   public final byte[] getData() {
      return data;
   }

   public final int capacity() {
      return data.length;
   }

   public final void reset() {
      // Makes the whole array writable again, undoing flip(); the contents are not cleared.
      position = 0;
      limit = data.length;
   }

   public final void ensureCapacity(int additionalSize) {
      int minCapacity;
      // Grows only when position + additionalSize exceeds capacity, to the larger of that need and
      // 1.75 times the old length; e.g. length 20, position 18, need 4: 22 against 35, so the new
      // array has 35 bytes.
      if ((minCapacity = position + additionalSize) > data.length) {
         minCapacity = Math.max(minCapacity, (data.length * 175) / 100);
         byte[] newData = data;
         data = new byte[minCapacity];
         System.arraycopy(newData, 0, data, 0, newData.length);
         // After growth limit moves to the new capacity, so any lower limit set by flip() is
         // dropped.
         limit = data.length;
      }
   }

   public final void flip() {
      // Turns the bytes written so far into the readable range; call it after writing and before
      // reading.
      limit = position;
      position = 0;
   }

   public final void readBytes(byte[] buf) {
      readFully(buf, 0, buf.length);
   }

   public final void readFully(byte[] buf, int off, int len) {
      // Copies exactly len bytes or throws without moving position.
      if (limit - position >= len) {
         System.arraycopy(data, position, buf, off, len);
         skip(len);
         return;
      } else {
         throw new IllegalStateException("underflow");
      }
   }

   public final boolean readBoolean() {
      if (limit - position > 0) {
         if (data[position++] != 0) {
            return true;
         }
         return false;
      } else {
         throw new IllegalStateException("underflow");
      }
   }

   public final byte readByte() {
      if (limit - position > 0) {
         return data[position++];
      } else {
         throw new IllegalStateException("underflow");
      }
   }

   public final int readInt() {
      if (limit - position >= 4) {
         // Big-endian; the first byte needs no mask because shifting it by 24 discards its
         // sign-extension bits, e.g. bytes 80 00 00 01 give 0x80000001.
         return data[position++] << 24 | (data[position++] & 0xFF) << 16 | (data[position++] & 0xFF) << 8 | data[position++] & 0xFF;
      } else {
         throw new IllegalStateException("underflow");
      }
   }

   public final long readLong() {
      if (limit - position >= 8) {
         // The low word is masked with 0xFFFFFFFFL so a negative readInt() cannot sign-extend over
         // the high word; Java evaluates the left readInt() first, so the high word is read first.
         return (long) (readInt()) << 32 | (long) (readInt()) & 0xFFFFFFFFL;
      } else {
         throw new IllegalStateException("underflow");
      }
   }

   public final short readShort() {
      if (limit - position >= 2) {
         return (short) (data[position++] << 8 | data[position++] & 0xFF);
      } else {
         throw new IllegalStateException("underflow");
      }
   }

   public final String readString() {
      ByteStream in = this;
      int size;
      // The length prefix is consumed before this check, so on underflow position has already
      // moved by two bytes.
      if ((size = readUnsignedShort()) > remaining()) {
         throw new IllegalStateException("underflow");
      } else if (size == 0) {
         return "";
      } else if (in instanceof ByteArrayStream) {
         ByteArrayStream b = (ByteArrayStream) in;
         String str = decodeUtf8(b.data, b.position, size);
         b.skip(size);
         return str;
      } else {
         byte[] b = new byte[size];
         in.readBytes(b);
         return decodeUtf8(b, 0, b.length);
      }
   }

   public final short readUnsignedByte() {
      if (limit - position > 0) {
         return (short) (data[position++] & 0xFF);
      } else {
         throw new IllegalStateException("underflow");
      }
   }

   public final int readUnsignedShort() {
      if (limit - position >= 2) {
         // The final mask drops the sign bits of the first byte, giving 0..65535.
         return (data[position++] << 8 | data[position++] & 0xFF) & 0xFFFF;
      } else {
         throw new IllegalStateException("underflow");
      }
   }

   public final int getPosition() {
      return position;
   }

   public final void setPosition(int newPos) {
      // position may equal limit, leaving nothing to read, but it may never exceed it.
      if (newPos < 0 || newPos > limit) {
         throw new IllegalArgumentException("Illegal position");
      } else {
         position = newPos;
         return;
      }
   }

   public final void writeBytes(byte[] bytes) {
      writeRange(bytes, 0, bytes.length);
   }

   public final void writeRemaining(ByteStream other) {
      writeFrom(other, other.remaining());
   }

   public final void writeFrom(ByteStream other, int limit) {
      // Clamps the request to what other still holds, so asking for more copies only the available
      // bytes.
      limit = Math.min(limit, other.remaining());
      if (other instanceof ByteArrayStream) {
         ByteArrayStream out = (ByteArrayStream) other;
         // Copies straight out of other's backing array and advances other's cursor by the same
         // count.
         writeRange(out.data, out.position, limit);
         out.skip(limit);
      } else {
         byte[] bytes = new byte[limit];
         other.readBytes(bytes);
         writeBytes(bytes);
      }
   }

   public final void writeRange(byte[] bytes, int off, int len) {
      ensureCapacity(len);
      // ensureCapacity grows only when capacity is short, so if flip() lowered limit below
      // capacity, a write that fits the array but not the limit is not grown and throws overflow.
      if (limit - position >= len) {
         System.arraycopy(bytes, off, data, position, len);
         skip(len);
      } else {
         throw new IllegalStateException("overflow");
      }
   }

   public final void writeBoolean(boolean val) {
      writeByte((byte) (val ? 1 : 0));
   }

   public final void writeByte(byte val) {
      ensureCapacity(1);
      if (limit - position > 0) {
         data[position++] = val;
      } else {
         throw new IllegalStateException("overflow");
      }
   }

   public final void writeInt(int val) {
      ensureCapacity(4);
      if (limit - position >= 4) {
         // Big-endian, most significant byte first, matching readInt.
         data[position++] = (byte) (val >> 24);
         data[position++] = (byte) (val >> 16);
         data[position++] = (byte) (val >> 8);
         data[position++] = (byte) val;
      } else {
         throw new IllegalStateException("overflow");
      }
   }

   public final void writeLong(long val) {
      ensureCapacity(8);
      if (limit - position >= 8) {
         int hi, lo;
         // Split into two 32-bit halves with the high half written first, mirroring readLong.
         hi = (int) (val >> 32);
         lo = (int) val;
         data[position++] = (byte) (hi >> 24);
         data[position++] = (byte) (hi >> 16);
         data[position++] = (byte) (hi >> 8);
         data[position++] = (byte) hi;
         data[position++] = (byte) (lo >> 24);
         data[position++] = (byte) (lo >> 16);
         data[position++] = (byte) (lo >> 8);
         data[position++] = (byte) lo;
      } else {
         throw new IllegalStateException("overflow");
      }
   }

   public final void writeShort(short val) {
      ensureCapacity(2);
      if (limit - position >= 2) {
         data[position++] = (byte) (val >> 8);
         data[position++] = (byte) val;
      } else {
         throw new IllegalStateException("overflow");
      }
   }

   public final void writeString(String val) {
      ByteStream out = this;
      int len;

      // conservatively encode into temporary buffer
      byte[] data = new byte[(len = (val == null) ? 0 : val.length()) << 2];
      int utf8Size = 0;
      // Each UTF-16 unit is encoded on its own in at most 3 bytes, so the four-per-char buffer
      // always fits; a surrogate pair becomes two separate three-byte sequences.
      for (int j = 0; j < len && val != null; ++j) {
         char c;
         // read utf-16
         if ((c = val.charAt(j)) >= 0x0000 && c < 0x0080) {
            // 1 byte
            data[utf8Size++] = (byte) c;
         } else if (c > 0x007f && c < 0x0800) {
            // 2 bytes
            data[utf8Size++] = (byte) ((c >>> 6) | 0xC0);
            // e.g. 'é' (0xE9) becomes 0xC3 0xA9.
            data[utf8Size++] = (byte) ((c & 0x3F) | 0x80);
         } else if (c > 0x07ff && c < 0x10000) {
            // 3 bytes
            data[utf8Size++] = (byte) ((c >>> 12) | 0xE0);
            data[utf8Size++] = (byte) (((c >>> 6) & 0x3F) | 0x80);
            data[utf8Size++] = (byte) ((c & 0x3F) | 0x80);
         } else if (c > 0xffff && c < 0xfffff) {
            // 4 bytes
            // (unsupported)
            data[utf8Size++] = (byte) '?';
         }
      }
      // encoded length must fit in 16 bits
      if (utf8Size <= 65535) {
         // write as 2-byte length and data
         out.writeShort((short) utf8Size);
         // writeShort keeps the low 16 bits, so counts up to 65535 read back through
         // readUnsignedShort; null or an empty string writes only a zero length, which readString
         // returns as "".
         out.writeRange(data, 0, utf8Size);
      } else {
         throw new IllegalArgumentException("string too long");
      }
   }

   public final int remaining() {
      return limit - position;
   }

   public final void skip(int numBytes) {
      // Growing before moving lets a writer reserve space by skipping; setPosition then rejects
      // any target beyond limit.
      ensureCapacity(numBytes);
      setPosition(position + numBytes);
   }

   public final byte[] toArray() {
      // Copies only the unread range from position to limit and leaves position unchanged; after
      // flip() this is everything written.
      byte[] bytes = new byte[remaining()];
      System.arraycopy(data, position, bytes, 0, remaining());
      return bytes;
   }

   private static String decodeUtf8(byte[] utf8, int off, int len) {
      // One char per input byte is an upper bound, since each sequence yields at most one char.
      char[] str = new char[len];
      int end = off + len;
      int j = 0;
      while (off < end) {
         int b;
         // 1 byte
         if (((b = utf8[off++] & 0xFF) & 0x80) == 0) {
            str[j++] = (char) b;
            continue;
         }
         // 2 bytes
         if ((b & 0xE0) == 0xC0) {
            // e.g. 0xC3 0xA9: (0x03 << 6) | 0x29 = 0xE9, which is 'é'.
            str[j++] = (char) ((b & 0x1F) << 6 | utf8[off++] & 0x3F);
            continue;
         }
         // 3 bytes
         if ((b & 0xF0) == 0xE0) {
            str[j++] = (char) ((b & 0xF) << 12 | (utf8[off++] & 0x3F) << 6 | utf8[off++] & 0x3F);
            continue;
         }
         // 4-byte sequences are skipped; they and invalid lead bytes become '?'
         if ((b & 0xF8) == 0xF0) {
            off += 3;
         }
         str[j++] = '?';
      }
      return new String(str, 0, j);
   }

}
