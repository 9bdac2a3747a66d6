package unnamed;

public final class BitmapFont {
    public short widthScale;
    public int height;
    GlyphMap glyphs;
    private byte defaultWidth;
    private int lowCode;
    private int highCode;

    public BitmapFont() {
        this.glyphs = new GlyphMap();
        this.defaultWidth = 0;
    }

    private BitmapFont(final ByteStream byteStream) {
        this.glyphs = new GlyphMap();
        this.defaultWidth = 0;
        this.height = byteStream.readInt();
        this.widthScale = byteStream.readShort();
        this.lowCode = byteStream.readUnsignedByte();
        this.highCode = byteStream.readUnsignedByte();
    }

    public static BitmapFont readFont(final BitmapFont bitmapFont, final ByteStream byteStream) {
        BitmapFont bitmapFont2 = new BitmapFont(byteStream);
        // a font with the same header is reused and gets the new glyphs
        if (bitmapFont != null && bitmapFont2.height == bitmapFont.height && bitmapFont2.widthScale == bitmapFont.widthScale && bitmapFont2.lowCode == bitmapFont.lowCode && bitmapFont2.highCode == bitmapFont.highCode) {
            bitmapFont2 = bitmapFont;
        }
        final String chars = byteStream.readString();
        final int length = chars.length();
        int read = 0;
        for (int i = 0; i < length; ++i) {
            final byte width = byteStream.readByte();
            final int pixelCount = width * bitmapFont2.widthScale;
            int covered = 0;
            final int start = read;
            if (width > bitmapFont2.defaultWidth) {
                bitmapFont2.defaultWidth = width;
            }
            // walk the run-length codes to find the glyph's size
            while (covered < pixelCount) {
                final int code = byteStream.readByte() & 0xFF;
                if (code < bitmapFont2.lowCode) {
                    covered += code + 1;
                }
                else if (code > bitmapFont2.highCode) {
                    covered += 256 - code;
                }
                else {
                    ++covered;
                }
                ++read;
            }
            // read the width byte and the codes again as one glyph
            final byte[] array = new byte[read - start + 1];
            byteStream.setPosition(byteStream.getPosition() - (read - start + 1));
            byteStream.readBytes(array);
            bitmapFont2.glyphs.put(chars.charAt(i), array);
        }
        return bitmapFont2;
    }

    public final int getCharWidth(final char c) {
        final byte[] glyph;
        if ((glyph = this.getGlyph(c)) == null) {
            return this.defaultWidth;
        }
        return glyph[0];
    }

    public final int getTextWidth(final String s) {
        if (s == null || s.length() == 0) {
            return 0;
        }
        final int length = s.length();
        int n = 0;
        for (int i = 0; i < length; ++i) {
            char char1;
            if ((char1 = s.charAt(i)) == '\\') {
                if (i + 1 >= length) {
                    continue;
                }
                if ((char1 = s.charAt(++i)) != '\\') {
                    continue;
                }
            }
            n += this.getCharWidth(char1);
        }
        return n;
    }

    // coverage 255 keeps the text colour; lower values take the background and blend the text over it
    private static int pickColor(int n, final int[] array, final int n2, final int[] array2, final int n3, final int n4) {
        if (n4 != 255) {
            if (array2[0] == 0) {
                n = n2;
            }
            else if (array2[0] == 255) {
                n = n3;
            }
            else {
                n = Surface.blendOver(array2[0], array2[1], array2[2], n3);
            }
            if (n4 != 0) {
                n = Surface.blend(n4, array[1], array[2], n);
            }
        }
        return n;
    }

    final int drawGlyph(final Surface surface, int n, final int i, final byte[] array, final int n2, final int[] array2, final int n3, final int[] array3, final boolean b) {
        final byte width = array[0];
        final int rowSkip = surface.stride - width;
        final int color = n2 | 0xFF000000;
        if (b) {
            n -= width;
        }
        int offset = n + i * surface.stride;
        int x = n;
        int y = i;
        final int rowEnd = n + width;
        final int[] pixels = surface.pixels;
        int remaining = width * this.widthScale - 1;
        int pos = 1;
        final short rows = this.widthScale;
        final boolean inside = y >= surface.clipTop && n >= surface.clipLeft && y + rows <= surface.clipBottom && n + width <= surface.clipRight;
        final int clipBottom = surface.clipBottom;
        final int clipLeft = surface.clipLeft;
        final int clipRight = surface.clipRight;
        final int clipTop = surface.clipTop;
        final int lowCode = this.lowCode;
        final int highCode = this.highCode;
        while (remaining >= 0) {
            int value = array[pos] & 0xFF;
            int count;
            if (value < lowCode) {
                count = value + 1;
                value = 0;
            }
            else if (value > highCode) {
                count = 256 - value;
                value = 255;
            }
            else {
                count = 1;
            }
            remaining -= count;
            final boolean skip = value == 0 && array3[0] == 255;
            if (inside) {
                for (; count > 0; --count) {
                    if (!skip) {
                        pixels[offset] = pickColor(color, array2, n3, array3, pixels[offset], value);
                    }
                    ++offset;
                    if (++x == rowEnd) {
                        x = n;
                        ++y;
                        offset += rowSkip;
                    }
                }
            }
            else {
                for (; count > 0 && y < clipBottom; --count) {
                    if (!skip && x < clipRight && y >= clipTop && x >= clipLeft) {
                        pixels[offset] = pickColor(color, array2, n3, array3, pixels[offset], value);
                    }
                    ++offset;
                    if (++x == rowEnd) {
                        x = n;
                        ++y;
                        offset += rowSkip;
                    }
                }
            }
            ++pos;
        }
        if (b) {
            return -width;
        }
        return width;
    }

    final byte[] getGlyph(final char c) {
        return (byte[])this.glyphs.get(c);
    }
}
