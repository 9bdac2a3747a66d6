/*
 * Text widget that loads its settings from a byte stream, lays its text out into lines and paints
 * the lines glyph by glyph. paintChildren picks a color and calls paintText, which clips to the
 * widget and then calls paintLines. paintLines has layoutLines fill the surface's start, length
 * and width lists, then walks each line, handling backslash escapes that switch between fonts
 * fontId and fontId + 1 and change the foreground and background colors. Horizontal alignment,
 * vertical alignment and two color indices share one packed int. When options is set, tick rotates
 * them so the displayed text cycles.
 */
package unnamed;

public class TextBlock extends Widget {

   // packed byte fields: bits 0-7   horizontal alignment
   //                     bits 8-15  vertical alignment
   //                     bits 16-23 color index
   //                     bits 24-31 alternate color index
   private int packedFlags;
   // normal font index
   int fontId = 1;
   // options cycled through as the displayed text
   public String[] options = null;
   private String  text   = "";
   // last update tick
   private int     lastTick;
   public short    shortcutKey = 0;

   /**
    * Both tables are static, shared by every TextBlock and refilled by paintLines on each draw and
    * each color escape, so they hold whatever colors the most recent paint set.
    */
   private static final int[] backgroundTable = new int[3];
   private static final int[] colorTable      = new int[3];

   /**
    * Defaults to alignment 2, which computeOffset centers, and vertical alignment 4, which
    * computeY treats as top.
    */
   public TextBlock() {
      lastTick = 0;
      packedFlags = 0;
      this.setAlignment((short) 2);
      this.setVerticalAlignment((short) 4);
   }

   /**
    * Leaves every packed field at 0: left alignment with a 2-pixel inset, top vertical alignment
    * and color index 0.
    */
   public TextBlock(String text, int fontId, int y, int width, int height) {
      super(y, width, height);
      lastTick = 0;
      packedFlags = 0;
      this.fontId = fontId;
      this.text = text;
   }

   public void load(ByteStream stream) {
      // Field order must match the stream exactly: base widget data, color index, font, horizontal
      // and vertical alignment as signed bytes, a 16-bit shortcut, then a flags byte.
      super.load(stream);
      this.setColorIndex(stream.readUnsignedByte());
      fontId = stream.readUnsignedByte();
      this.setAlignment((short) stream.readByte());
      this.setVerticalAlignment((short) stream.readByte());
      this.shortcutKey = stream.readShort();
      byte flags;
      if (((flags = stream.readByte()) & 0x8) == 8) {
         // Flag 0x8 means a signed-byte count of strings follows and the first string becomes the
         // shown text; a count of 0 throws on options[0], and a negative count throws on
         // allocation.
         this.options = new String[stream.readByte()];
         for (int i = 0; i < this.options.length; ++i) {
            this.options[i] = stream.readString();
         }
         this.text = this.options[0];
      } else {
         this.text = stream.readString();
      }
      // Flag 0x2 means an alternate color index byte follows; otherwise the index is cleared to 0,
      // which paintChildren treats as having no alternate.
      if ((flags & 0x2) == 2) {
         this.setAltColorIndex(stream.readUnsignedByte());
      } else {
         this.setAltColorIndex(0);
      }
   }

   public final short getAltColorIndex() {
      return readBits(this.packedFlags, 24);
   }

   public final int getFontId() {
      return fontId;
   }

   public final String getText() {
      return this.text;
   }

   public final short getColorIndex() {
      return readBits(this.packedFlags, 16);
   }

   private void setAltColorIndex(int index) {
      this.packedFlags = writeBits(this.packedFlags, index, 24);
   }

   public final void setAlignment(short alignment) {
      this.packedFlags = writeBits(this.packedFlags, alignment, 0);
   }

   public final void setColorIndex(int index) {
      this.packedFlags = writeBits(this.packedFlags, index, 16);
   }

   private void setVerticalAlignment(short alignment) {
      this.packedFlags = writeBits(this.packedFlags, alignment, 8);
   }

   public final void setText(String text) {
      this.text = text;
   }

   protected final void layoutLines(BitmapFont normalFont, BitmapFont altFont, IntList lengths,
                                    IntList starts, IntList widths, boolean splitOnSpace,
                                    boolean preserveSpaces) {
      // The available width is the widget width (high 16 bits of dimensions) minus 4, the same
      // inset paintText clips to; splitOnSpace removes the limit, so only newlines break lines.
      int lineRight = splitOnSpace ? Integer.MAX_VALUE : (this.dimensions >> 16) - 4;
      BitmapFont currentFont = normalFont;
      // re-init
      starts.clear();
      lengths.clear();
      widths.clear();
      if (this.text != null) {
         int textLen = this.text.length();
         int lineWidth = 0;
         int lineStart = 0;
         // last break candidate: index, line width up to it, trailing length and width to drop
         int softBreakIdx = -1;
         int softBreakWidth = 0;
         int softBreakTrail = 0;
         int penaltyLen = 0;
         for (int ci = 0; ci < textLen; ++ci) {
            char curChar = this.text.charAt(ci);
            // detect escape
            boolean isEscaped = false;
            // A backslash escapes the next char; a doubled backslash is not an escape and is
            // measured as one literal backslash, a trailing lone backslash is measured as itself,
            // and any other escaped char except '1' and '2' adds no width.
            if (curChar == '\\' && ci + 1 < textLen) {
               ++ci;
               isEscaped = (curChar = this.text.charAt(ci)) != '\\';
            }
            // font switch detection
            if (isEscaped) {
               // Font switches change how the following chars are measured, matching the font
               // changes paintLines makes while drawing.
               if (curChar == '2') {
                  currentFont = altFont;
                  continue;
               }
               if (curChar == '1') {
                  currentFont = normalFont;
                  continue;
               }
            } else {
               // hard break; record chunk
               if (curChar == '\n') {
                  // The newline is left out of the line's length and the next line starts after
                  // it.
                  starts.add(lineStart);
                  widths.add(lineWidth);
                  lengths.add( ci - lineStart);
                  lineWidth = 0;
                  lineStart = ci + 1;
                  softBreakIdx = -1;
                  continue;
               }
               int advance = currentFont.getCharWidth(curChar);
               // a single character is wider than the line, give up on wrapping
               if (advance > lineRight) {
                  starts.clear();
                  lengths.clear();
                  widths.clear();
                  starts.add(0);
                  lengths.add(this.text.length());
                  widths.add(currentFont.getTextWidth(this.text));
                  return;
               }
               lineWidth += advance;
               boolean isBreak = false;
               boolean isPenalty = false;
               boolean keepSpace = false;
               switch (curChar) {
                  case ' ':
                  case '\t':
                     isBreak = true;
                     if (preserveSpaces) {
                        keepSpace = true;
                     }
                     break;
                  case ';':
                  case '/':
                     isBreak = true;
                     break;
                  // Punctuation that itself pushes the line past the limit is flagged as a penalty
                  // so this line cannot end on it; it then falls through to the digit test below.
                  case '.':
                  case ',':
                  case ':':
                     if (lineWidth > lineRight && ci > 0) {
                        isPenalty = true;
                     }
                  case '-':
                     // These chars count as breaks unless both neighbors are digits, so "3.5" and
                     // "10-20" stay together while "a.b" or "x-y" may split; the last char of the
                     // text is never a break here.
                     if (ci + 1 < textLen) {
                        char nextChar = this.text.charAt(ci + 1);
                        char prevChar = ' ';
                        if (ci > 0) {
                           prevChar = this.text.charAt(ci - 1);
                        }
                        if ((nextChar < '0' || nextChar > '9')
                                     || (prevChar < '0' || prevChar > '9')) {
                           isBreak = true;
                        }
                     }
                     break;
               }
               // record break position
               if (isBreak && !isPenalty) {
                  softBreakIdx = ci;
                  softBreakWidth = lineWidth;
                  if (keepSpace) {
                     softBreakTrail = 0;
                     penaltyLen = currentFont.getCharWidth(curChar);
                  } else {
                     softBreakTrail = 1;
                     penaltyLen = 0;
                  }
               }
               // overflow handling
               if (lineWidth > lineRight && ci > 0) {
                  // The overflowing char is itself a break, so the line ends just before it: with
                  // trail 0 that char is skipped, and with trail 1 ci steps back so the loop
                  // measures it again as the first char of the next line.
                  if (isBreak && !isPenalty) {
                     starts.add(lineStart);
                     widths.add(lineWidth - currentFont.getCharWidth(curChar));
                     lengths.add( ci - lineStart);
                     lineWidth = 0;
                     lineStart = ci + 1 - softBreakTrail;
                     ci -= softBreakTrail;
                  } else if (softBreakIdx == -1) {
                     starts.add(lineStart);
                     widths.add(lineWidth - currentFont.getCharWidth(curChar));
                     lengths.add( ci - lineStart);
                     lineWidth = 0;
                     lineStart = ci;
                     ci--;
                  } else {
                     starts.add(lineStart);
                     widths.add(softBreakWidth - penaltyLen);
                     lengths.add( softBreakIdx - lineStart + softBreakTrail);
                     lineWidth -= softBreakWidth;
                     lineStart = softBreakIdx + 1;
                     softBreakIdx = -1;
                  }
               }
               // A penalty mark becomes a candidate only after overflow handling, so it can end a
               // later line but not the one it overflowed.
               if (isBreak && isPenalty) {
                  softBreakIdx = ci;
                  softBreakWidth = lineWidth;
                  if (keepSpace) {
                     softBreakTrail = 0;
                     penaltyLen = currentFont.getCharWidth(curChar);
                  } else {
                     softBreakTrail = 1;
                     penaltyLen = 0;
                  }
               }
            }
         }
         // flush final chunk
         if (lineWidth > 0) {
            starts.add(lineStart);
            widths.add( lineWidth);
            lengths.add( textLen - lineStart);
         }
      }
   }

   protected int computeOffset(int lineWidth) {
      int offset;
      // The horizontal alignment byte selects the offset: 1 right-aligns with a 2-pixel margin, 2
      // centers, and anything else left-aligns at 2; e.g. width 100 and line width 40 give 58, 30
      // or 2.
      switch (readBits(this.packedFlags, 0)) {
         case 1:
            offset = (this.dimensions >> 16) - lineWidth - 2;
            break;

         case 2:
            offset = ((this.dimensions >> 16) - lineWidth) / 2;
            break;

         case 0:
         default:
            offset = 2;
            break;
      }

      return offset;
   }

   protected boolean isMirrored() {
      return this.isRightToLeft();
   }

   void tick(int tick) {
      // cycle options every 800 ticks
      if (this.options != null && tick - this.lastTick > 800) {
         this.lastTick = tick;
         String firstOption = this.options[0];
         System.arraycopy(this.options, 1, this.options, 0, this.options.length - 1);
         this.options[this.options.length - 1] = firstOption;
         this.text = this.options[0];
         this.notifyParent();
      }
   }

   final int measureText(String s) {
      return this.getSpriteReader().getFont(this.fontId).getTextWidth(s);
   }

   final int paintText(Surface surface, int x, int y, int[] colors, int defaultColor,
                       int defaultBackground, int textOffset, boolean splitOnSpace,
                       boolean preserveSpaces) {
      ByteStream reader = this.getSpriteReader();
      // Returns the number of laid-out lines, or 1 when no text is painted or painting throws
      // before paintLines returns.
      int result = 1;
      try {
         // The first clip covers the whole widget: width from the high 16 bits of dimensions,
         // height from the low 16.
         surface.setClip(this.posX + x, this.posY + y, this.dimensions >> 16, (short) this.dimensions);
         this.paint(surface, x, y, colors);
         this.drawAt(surface, x, y);
         if (this.text != null && !this.text.equals("")) {
            BitmapFont normalFont = reader.getFont(this.fontId);
            if (normalFont != null) {
               // The text gets a narrower clip, inset 2 pixels on each side to match the 4-pixel
               // reduction in layoutLines, and save/restore brackets that clip.
               surface.save();
               surface.setClip(this.posX + x + 2, this.posY + y, (this.dimensions >> 16) - 4,
                               (short) this.dimensions);
               result = this.paintLines(surface, x, y, normalFont, defaultColor, defaultBackground, colors,
                               textOffset, splitOnSpace, preserveSpaces);
               surface.restore();
            }
         }
      } catch (Exception e) {
         // Failures are logged with code 61 rather than propagated.
         this.getLogger().logError((short) 61, null, e);
      }
      return result;
   }

   final int computeY(int y, int totalPixelHeight) {
      int top;
      // The vertical alignment byte selects the top: 3 aligns to the bottom, 5 to the middle, and
      // anything else to the top; e.g. height 50 and two 12-pixel lines give offsets 26, 13 or 0.
      switch (readBits(this.packedFlags, 8)) {
         case 3:
            top = this.posY + y + ((short) this.dimensions - totalPixelHeight);
            break;
         case 5:
            top = this.posY + y + (((short) this.dimensions - totalPixelHeight) / 2);
            break;
         default:
            top = this.posY + y;
            break;
      }
      return top;
   }

   @Override
   void paintChildren(Surface surface, int x, int y, int[] colors) {
      int textColorIndex = 0;
      // The alternate color replaces the normal one only while isDrawn() holds and an alternate
      // index is set; both are indices into colors.
      textColorIndex = this.isDrawn() && this.getAltColorIndex() != 0 ? this.getAltColorIndex()
                      : this.getColorIndex();
      // Draws with no background, no extra vertical offset, wrapping enabled and spaces kept.
      this.paintText(surface, x, y, colors, colors[textColorIndex], 0, 0, false, true);
   }

   private int paintLines(Surface surface, int x, int y, BitmapFont primaryFont,
                          int defaultColor, int defaultBackground, int[] colors, int textOffset,
                          boolean splitOnSpace, boolean preserveSpaces) {
      ByteStream reader = this.getSpriteReader();
      BitmapFont secondaryFont;
      // Escape \2 uses font fontId + 1; when that font is absent the primary font stands in.
      if ((secondaryFont = reader.getFont(this.fontId + 1)) == null) {
         secondaryFont = primaryFont;
      }
      int activeFontId = this.fontId;
      boolean rightToLeft = this.isMirrored();
      BitmapFont activeFont = null;
      // The line lists belong to the surface and are overwritten by each paint.
      IntList lengths = surface.lineLengths;
      IntList starts = surface.lineStarts;
      IntList widths = surface.lineWidths;
      // compute where lines break and store in arrays
      layoutLines(primaryFont, secondaryFont, lengths, starts, widths, splitOnSpace, preserveSpaces);
      // Every line advances by the primary font's glyph height, even where \2 switches fonts.
      int lineHeight = primaryFont.glyphHeight;
      activeFont = primaryFont;
      int activeColor = defaultColor;
      // Font, color and background chosen by escapes persist across line ends, since their state
      // lives outside the line loop.
      Surface.fillColorTable(TextBlock.colorTable, defaultColor);
      int activeBackground = defaultBackground;
      Surface.fillBackgroundTable(TextBlock.backgroundTable, activeBackground);
      // number of lines to draw
      int lineCount = lengths.size();
      int lineY = this.computeY(y, lineCount * lineHeight) + textOffset;
      // draw line by line
      for (int lineIdx = 0; lineIdx < lineCount; ++lineIdx) {
         byte[] charBytes = null;
         // Lines are drawn top-down, so the first line starting at or below clipBottom ends the
         // loop.
         if (lineY >= surface.clipBottom) {
            break;
         }
         int lineLength = lengths.get(lineIdx);
         int lineWidth = widths.get(lineIdx);
         if (lineLength > 0) {
            try {
               // Right-to-left text starts at the line's right edge (offset + width), and each
               // drawGlyph return moves the pen.
               int right = this.posX + x + this.computeOffset(lineWidth)
                               + (rightToLeft ? lineWidth : 0);
               // index of next character
               int charIdx = starts.get(lineIdx);
               // end of line
               int endPos = charIdx + lineLength;
               // loop until the last character of the line
               while (charIdx < endPos - 1) {
                  char curChar;
                  if ((curChar = this.text.charAt(charIdx++)) == '\\') {
                     // check for special characters
                     char escapedChar;
                     // A doubled backslash draws one backslash.
                     if ((escapedChar = this.text.charAt(charIdx)) == '\\') {
                        // the backslash itself is drawn
                        charIdx++;
                     } else {
                        // switch text font
                        if (escapedChar == '2') {
                           activeFontId = this.fontId + 1;
                           activeFont = secondaryFont;
                           ++charIdx;
                           continue;
                        }
                        if (escapedChar == '1') {
                           activeFontId = this.fontId;
                           activeFont = primaryFont;
                           ++charIdx;
                           continue;
                        }
                        // reset color
                        if (escapedChar == 'A') {
                           activeColor = defaultColor;
                           Surface.fillColorTable(TextBlock.colorTable, defaultColor);
                           ++charIdx;
                           continue;
                        }
                        // set color
                        if (escapedChar > 'A') {
                           int colorIdx = escapedChar - 65;
                           if (colorIdx < colors.length) {
                              activeColor = colors[colorIdx];
                              Surface.fillColorTable(TextBlock.colorTable, activeColor);
                           }
                           ++charIdx;
                           continue;
                        }
                        // reset the background
                        if (escapedChar == ';') {
                           activeBackground = 0;
                           Surface.fillBackgroundTable(TextBlock.backgroundTable, 0);
                           ++charIdx;
                           continue;
                        }
                        // set the background from the color table
                        if (escapedChar == ':' && charIdx < endPos - 1) {
                           escapedChar = this.text.charAt(++charIdx);
                           int backgroundIdx = escapedChar - 65;
                           if (backgroundIdx < colors.length) {
                              activeBackground = colors[backgroundIdx];
                              Surface.fillBackgroundTable(TextBlock.backgroundTable, activeBackground);
                           }
                           ++charIdx;
                           continue;
                        }
                     }
                  }
                  // only draw if visible on screen
                  if (lineY + activeFont.glyphHeight >= surface.clipTop
                                  && (charBytes = reader.getGlyph(activeFontId, curChar)) != null) {
                     // draw the glyph and advance
                     right += activeFont.drawGlyph(surface, right, lineY, charBytes, activeColor,
                                     TextBlock.colorTable, activeBackground, TextBlock.backgroundTable,
                                     rightToLeft);
                  }
               }
               // last character, drawn without escape handling
               while (charIdx < endPos) {
                  // The last char skips both the clipTop test and escape handling.
                  if ((charBytes = reader.getGlyph(activeFontId, this.text.charAt(charIdx++))) != null) {
                     // draw the glyph and advance
                     right += activeFont.drawGlyph(surface, right, lineY, charBytes, activeColor,
                                     TextBlock.colorTable, activeBackground, TextBlock.backgroundTable,
                                     rightToLeft);
                  }
               }
            } catch (Exception e) {
               // A failure is logged with code 94 and abandons only the current line.
               this.getLogger().logError((short) 94, null, e);
            }
         }
         lineY += lineHeight;
      }
      // The count includes laid-out lines that were not drawn because they fell below the clip.
      return lineCount;
   }

}
