/*
 * Loads a run-length encoded bitmap font from a ByteStream, measures text with it and draws its
 * glyphs into a Surface. A header gives the line height, the glyph height and two code thresholds.
 * A string of characters then follows, each with a glyph stored as a width byte followed by
 * coverage codes. readFont keeps each glyph's bytes whole in a GlyphMap, and may merge them into
 * an earlier font whose header matches. getTextWidth reads the width byte. drawGlyph decodes the
 * codes into pixels, blending by coverage through pickColor.
 */
package unnamed;

public final class BitmapFont {
    public short glyphHeight;
    public int height;
    GlyphMap glyphs;
    /**
     * Largest glyph width readFont has seen so far. getCharWidth returns it for a character with
     * no glyph, so an empty font measures such characters as 0.
     */
    private byte defaultWidth;
    /**
     * Codes below lowCode are runs of zero coverage, of length code+1. Codes above highCode are
     * runs of full coverage, of length 256-code. Any code in between is one pixel whose coverage
     * is the code itself. With 10 and 245, code 3 is 4 blank pixels, code 250 is 6 full pixels and
     * code 100 is one pixel at coverage 100.
     */
    private int lowCode;
    private int highCode;

    public BitmapFont() {
        this.glyphs = new GlyphMap();
        this.defaultWidth = 0;
    }

    /**
     * Reads only the header, in stream order: an int height, a short glyph height, then two
     * unsigned bytes for the thresholds. Glyphs are added by readFont.
     */
    private BitmapFont(final ByteStream byteStream) {
        this.glyphs = new GlyphMap();
        this.defaultWidth = 0;
        this.height = byteStream.readInt();
        this.glyphHeight = byteStream.readShort();
        this.lowCode = byteStream.readUnsignedByte();
        this.highCode = byteStream.readUnsignedByte();
    }

    /**
     * Returns either a new font or previous with the new glyphs added. When previous is reused,
     * the font just built from the header is dropped and only its header values were compared.
     */
    public static BitmapFont readFont(final BitmapFont previous, final ByteStream byteStream) {
        BitmapFont font = new BitmapFont(byteStream);
        // a font with the same header is reused and gets the new glyphs
        if (previous != null && font.height == previous.height && font.glyphHeight == previous.glyphHeight && font.lowCode == previous.lowCode && font.highCode == previous.highCode) {
            font = previous;
        }
        final String chars = byteStream.readString();
        final int length = chars.length();
        int read = 0;
        for (int i = 0; i < length; ++i) {
            final byte width = byteStream.readByte();
            // Example: width 6 and glyph height 10 need codes covering 60 pixels. The width is a
            // signed byte, so a width of 0 or less gives no codes and the glyph is the width byte
            // alone.
            final int pixelCount = width * font.glyphHeight;
            int covered = 0;
            final int start = read;
            if (width > font.defaultWidth) {
                font.defaultWidth = width;
            }
            // walk the run-length codes to find the glyph's size
            while (covered < pixelCount) {
                // A run can step past pixelCount; the loop stops once covered reaches or passes
                // it, so every code of the glyph is counted.
                final int code = byteStream.readByte() & 0xFF;
                if (code < font.lowCode) {
                    covered += code + 1;
                }
                else if (code > font.highCode) {
                    covered += 256 - code;
                }
                else {
                    ++covered;
                }
                // read counts code bytes across all glyphs, and start is its value at this glyph,
                // so read - start is this glyph's code count.
                ++read;
            }
            // read the width byte and the codes again as one glyph
            final byte[] glyph = new byte[read - start + 1];
            // Rewinding by the code count plus one lands on the width byte. For 5 codes that is 6
            // bytes back, so glyph[0] is the width and glyph[1..5] are the codes.
            byteStream.setPosition(byteStream.getPosition() - (read - start + 1));
            byteStream.readBytes(glyph);
            font.glyphs.put(chars.charAt(i), glyph);
        }
        return font;
    }

    public final int getCharWidth(final char c) {
        final byte[] glyph;
        if ((glyph = this.getGlyph(c)) == null) {
            return this.defaultWidth;
        }
        return glyph[0];
    }

    /**
     * A backslash escapes the next character: both are skipped and add no width. Only "\\\\" adds
     * the width of one backslash, and a lone trailing backslash adds nothing. For "a\\nb", only a
     * and b are measured.
     */
    public final int getTextWidth(final String s) {
        if (s == null || s.length() == 0) {
            return 0;
        }
        final int length = s.length();
        int width = 0;
        for (int i = 0; i < length; ++i) {
            char c;
            if ((c = s.charAt(i)) == '\\') {
                if (i + 1 >= length) {
                    continue;
                }
                if ((c = s.charAt(++i)) != '\\') {
                    continue;
                }
            }
            width += this.getCharWidth(c);
        }
        return width;
    }

    // coverage 255 keeps the text colour; lower values take the background and blend the text over it
    private static int pickColor(int color, final int[] colorTable, final int background, final int[] backgroundTable, final int pixel, final int coverage) {
        if (coverage != 255) {
            // backgroundTable[0] picks the base under the text: 0 gives the flat background
            // colour, 255 gives the pixel already on the surface, and any other value blends the
            // two through blendOver.
            if (backgroundTable[0] == 0) {
                color = background;
            }
            else if (backgroundTable[0] == 255) {
                color = pixel;
            }
            else {
                color = Surface.blendOver(backgroundTable[0], backgroundTable[1], backgroundTable[2], pixel);
            }
            // At coverage 0 only the base remains. Otherwise the text colour, taken from
            // colorTable entries 1 and 2 (entry 0 is not read here), is blended over the base by
            // coverage.
            if (coverage != 0) {
                color = Surface.blend(coverage, colorTable[1], colorTable[2], color);
            }
        }
        return color;
    }

    /**
     * Draws one glyph with its top-left at (left, top) and returns the pen advance. With
     * rightToLeft the glyph ends at left, and the negative width lets the caller move the pen
     * leftwards.
     */
    final int drawGlyph(final Surface surface, int left, final int top, final byte[] glyph, final int textColor, final int[] colorTable, final int background, final int[] backgroundTable, final boolean rightToLeft) {
        final byte width = glyph[0];
        // Added to offset whenever x wraps at rowEnd, to move from the end of one glyph row to the
        // start of the next surface row.
        final int rowSkip = surface.stride - width;
        final int color = textColor | 0xFF000000;
        if (rightToLeft) {
            left -= width;
        }
        int offset = left + top * surface.stride;
        int x = left;
        int y = top;
        final int rowEnd = left + width;
        final int[] pixels = surface.pixels;
        // Counts down from pixelCount - 1. For a 6x10 glyph it starts at 59, and after runs
        // totalling 60 pixels it reaches -1, which ends the loop.
        int remaining = width * this.glyphHeight - 1;
        int pos = 1;
        final short rows = this.glyphHeight;
        // When the whole glyph box lies inside the clip rectangle, the first loop writes every
        // pixel without per-pixel bounds checks.
        final boolean inside = y >= surface.clipTop && left >= surface.clipLeft && y + rows <= surface.clipBottom && left + width <= surface.clipRight;
        final int clipBottom = surface.clipBottom;
        final int clipLeft = surface.clipLeft;
        final int clipRight = surface.clipRight;
        final int clipTop = surface.clipTop;
        final int lowCode = this.lowCode;
        final int highCode = this.highCode;
        while (remaining >= 0) {
            int value = glyph[pos] & 0xFF;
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
            // A blank pixel over a background taken from the surface would only write back the
            // same pixel, so the write is skipped; offset and x still advance.
            final boolean skip = value == 0 && backgroundTable[0] == 255;
            if (inside) {
                for (; count > 0; --count) {
                    if (!skip) {
                        pixels[offset] = pickColor(color, colorTable, background, backgroundTable, pixels[offset], value);
                    }
                    ++offset;
                    if (++x == rowEnd) {
                        x = left;
                        ++y;
                        offset += rowSkip;
                    }
                }
            }
            else {
                // Once y reaches clipBottom, the inner loop does nothing, but remaining is still
                // reduced by each full count, so the outer loop still runs through the remaining
                // codes.
                for (; count > 0 && y < clipBottom; --count) {
                    if (!skip && x < clipRight && y >= clipTop && x >= clipLeft) {
                        pixels[offset] = pickColor(color, colorTable, background, backgroundTable, pixels[offset], value);
                    }
                    ++offset;
                    if (++x == rowEnd) {
                        x = left;
                        ++y;
                        offset += rowSkip;
                    }
                }
            }
            ++pos;
        }
        if (rightToLeft) {
            return -width;
        }
        return width;
    }

    /**
     * Callers treat a null result as no glyph, as getCharWidth does.
     */
    final byte[] getGlyph(final char c) {
        return (byte[])this.glyphs.get(c);
    }
}
