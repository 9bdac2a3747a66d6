/*
 * Checks ByteArrayStream: values written big-endian read back unchanged after flip, and a string
 * is a two-byte length followed by its UTF-8 bytes. Any read needing more bytes than remain throws
 * IllegalStateException.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ByteArrayStreamTest {

   @Test
   public void valuesRoundTripBigEndianAndTheBufferGrows() {
      ByteArrayStream out = new ByteArrayStream(1);
      out.writeShort((short) -2);
      out.writeInt(0x01020304);
      out.writeLong(0x0102030405060708L);
      out.writeByte((byte) 0xFF);
      out.writeShort((short) 0xFFFF);
      out.writeBoolean(true);
      out.writeBoolean(false);
      out.writeString("aé€");
      out.writeString(null);
      // At least 27 bytes went into a stream created with capacity 1, so it must have grown.
      assertTrue(out.capacity() >= 32);
      out.flip();
      byte[] d = out.getData();
      assertArrayEquals(new byte[] {-1, -2, 1, 2, 3, 4, 1, 2, 3, 4, 5, 6, 7, 8}, java.util.Arrays.copyOf(d, 14));
      // Offset 19 follows 2+4+8+1+2+1+1 bytes; the length 6 counts UTF-8 bytes (1 + 2 + 3), not
      // chars.
      assertArrayEquals(new byte[] {0, 6, 'a', (byte) 0xC3, (byte) 0xA9, (byte) 0xE2, (byte) 0x82, (byte) 0xAC},
            java.util.Arrays.copyOfRange(d, 19, 27));
      assertEquals(-2, out.readShort());
      assertEquals(0x01020304, out.readInt());
      assertEquals(0x0102030405060708L, out.readLong());
      assertEquals(255, out.readUnsignedByte());
      assertEquals(65535, out.readUnsignedShort());
      assertTrue(out.readBoolean());
      assertFalse(out.readBoolean());
      assertEquals("aé€", out.readString());
      // A null string reads back as the empty string.
      assertEquals("", out.readString());
      assertEquals(0, out.remaining());
   }

   @Test
   public void readingPastTheEndThrowsIllegalState() {
      byte[] five = {0, 4, 'a', 'b', 'c'};
      java.util.List<java.util.function.Consumer<ByteArrayStream>> reads = java.util.Arrays.asList(
            ByteArrayStream::readString, ByteArrayStream::readLong, in -> in.readBytes(new byte[6]),
            in -> { in.skip(2); in.readInt(); }, in -> { in.skip(4); in.readShort(); },
            in -> { in.skip(5); in.readByte(); }, in -> { in.skip(5); in.readBoolean(); });
      for (java.util.function.Consumer<ByteArrayStream> read : reads) {
         try {
            // Each read gets a fresh stream over the same five bytes, whose length prefix 4
            // promises one byte more than follows.
            read.accept(new ByteArrayStream(five));
            fail("no underflow");
         } catch (IllegalStateException expected) {
         }
      }
      ByteArrayStream in = new ByteArrayStream(five);
      in.skip(1);
      // Reading exactly the bytes left succeeds: after one skip the int is 4,'a','b','c', so its
      // top byte is 4.
      assertEquals(4, in.readInt() >> 24);
   }
}
