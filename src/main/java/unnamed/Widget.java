/*
 * Base of a widget tree. Each widget has a position, a packed width and height, a flag word, and
 * packed palette and border-style indices, all read by load in a fixed stream order. paint draws
 * an optional border style and vertical gradient. drawAt draws an image frame. Both pick their
 * selected variant through isDrawn. Services such as the logger, the readers, the screen and the
 * manager are fetched by walking up the parent chain. Focus changes flip the selection bit and ask
 * the parent to redraw the widget's rectangle. Subclasses supply paintChildren and tick.
 */
package unnamed;

public abstract class Widget
{
    /**
     * Image id shown instead of frameIndex while isDrawn is true and this is nonzero; 0 means
     * none.
     */
    private int altFrame;
    public short id;
    public int frameIndex;
    Container parent;
    short posX;
    public short posY;
    public short actionId;
    /**
     * Low bits come from load: 0x1 enabled, 0x40 right-to-left, 0x400 hidden and 0x800
     * scale-to-fit, with 0x2, 0x4, 0x8, 0x10, 0x20, 0x80, 0x100 and 0x200 marking optional stream
     * fields. 0x10000 (selected) and 0x20000 (images requested) are changed at run time.
     */
    private int flags;
    /**
     * Four byte fields. Bytes 0 and 1 are set when load sees flag 0x4, and bytes 2 and 3 when it
     * sees flag 0x8. paint uses bytes 0/1 as gradient palette indices when not drawn and bytes 2/3
     * when drawn.
     */
    private int packedIndices;
    /**
     * Byte 0 is the border style for the normal state and byte 1 the style for the drawn state; 0
     * means no border.
     */
    private int packedFrames;
    private short linkedId;
    /**
     * Width in the high 16 bits, height in the low 16, read back as dimensions >> 16 and (short)
     * dimensions. A width of 100 and height of 20 is 0x00640014.
     */
    public int dimensions;

    public Widget(final int y, final int width, final int height) {
        this.altFrame = 0;
        this.id = 0;
        this.frameIndex = 0;
        this.parent = null;
        this.actionId = 0;
        this.flags = 0x0;
        this.packedIndices = 0;
        this.packedFrames = 0;
        this.linkedId = 0;
        this.posX = 0;
        this.posY = (short)y;
        this.setWidth((short)width);
        this.setHeight((short)height);
    }

    /**
     * Leaves the position and size at 0; they are expected to come from load.
     */
    protected Widget() {
        this.altFrame = 0;
        this.id = 0;
        this.frameIndex = 0;
        this.parent = null;
        this.actionId = 0;
        this.flags = 0x0;
        this.packedIndices = 0;
        this.packedFrames = 0;
        this.linkedId = 0;
    }

    public final boolean isSelected() {
        return (this.flags & 0x10000) == 0x10000;
    }

    void render(final ObjectList list, final IntList list2, final boolean b) {
    }

    abstract void paintChildren(final Surface p0, final int p1, final int p2, final int[] p3);

    private short getIndexLow() {
        return readBits(this.packedIndices, 8);
    }

    /**
     * Asks the screen only when actionId is nonzero, and returns the screen's answer.
     */
    boolean runAction() {
        boolean handleAction = false;
        if (this.actionId != 0) {
            handleAction = this.getScreen().handleAction(this.actionId);
        }
        return handleAction;
    }

    private short getIndexHigh() {
        return readBits(this.packedIndices, 24);
    }

    /**
     * Takes one byte at shift, giving 0..255. For 0x12345678 with shift 8 the result is 0x56.
     */
    static short readBits(final int packed, final int shift) {
        return (short)(packed >> shift & 0xFF);
    }

    public final boolean isEnabled() {
        return (this.flags & 0x1) == 0x1;
    }

    /**
     * Fields must be read in this exact stream order, with each optional field gated by its flag
     * bit and actionId always last. When flags 0x4, 0x8, 0x100 or 0x200 are absent, the matching
     * indices or ids keep their earlier values, while the frames and border styles are reset to 0.
     */
    void load(final ByteStream byteStream) {
        this.posX = byteStream.readShort();
        this.posY = byteStream.readShort();
        this.setWidth(byteStream.readShort());
        this.setHeight(byteStream.readShort());
        final short short1 = byteStream.readShort();
        final boolean selected = this.isSelected();
        // Replaces the whole flag word with the loaded value; the selection bit is put back just
        // below.
        this.flags = short1;
        // the selection state survives a reload
        if (selected != this.isSelected()) {
            this.flags ^= 0x10000;
        }
        if ((short1 & 0x80) == 0x80) {
            this.setFrameHigh(byteStream.readUnsignedByte());
        }
        else {
            this.setFrameHigh((short)0);
        }
        if ((short1 & 0x2) == 0x2) {
            this.setFrameLow(byteStream.readUnsignedByte());
        }
        else {
            this.setFrameLow((short)0);
        }
        if ((short1 & 0x4) == 0x4) {
            this.setFrameIndex(byteStream.readUnsignedByte());
            this.setIndexLow(byteStream.readUnsignedByte());
        }
        if ((short1 & 0x8) == 0x8) {
            this.setIndexHigh(byteStream.readUnsignedByte());
            this.setIndexMid(byteStream.readUnsignedByte());
        }
        if ((short1 & 0x10) == 0x10) {
            this.frameIndex = byteStream.readInt();
        }
        else {
            this.frameIndex = 0;
        }
        if ((short1 & 0x20) == 0x20) {
            this.altFrame = byteStream.readInt();
        }
        else {
            this.altFrame = 0;
        }
        if ((short1 & 0x100) == 0x100) {
            this.id = byteStream.readShort();
        }
        if ((short1 & 0x200) == 0x200) {
            this.linkedId = byteStream.readShort();
        }
        this.actionId = byteStream.readShort();
    }

    /**
     * The default leaves every key unhandled.
     */
    public boolean handleKey(final int n) {
        return false;
    }

    public final boolean isHidden() {
        return (this.flags & 0x400) == 0x400;
    }

    /**
     * Maps posY through the parent, so a parent is required.
     */
    public int getCanvasY() {
        return this.parent.toParentY(this.posY);
    }

    public boolean handleAction(final int n) {
        return false;
    }

    public final boolean isRightToLeft() {
        return (this.flags & 0x40) == 0x40;
    }

    /**
     * These getters go up the parent chain, so calling them on a widget with no parent throws
     * NullPointerException.
     */
    ByteStream getLogger() {
        return this.parent.getLogger();
    }

    /**
     * The base class ignores the byte and just reloads from the stream.
     */
    void restoreLayout(final ByteStream byteStream, final byte b) {
        this.load(byteStream);
    }

    /**
     * A leaf reports its own action for any point.
     */
    short hitTestPart(final int n, final int n2) {
        return this.actionId;
    }

    Widget findById(final short n) {
        Widget findById = null;
        if (this.id == n) {
            findById = this;
        }
        return findById;
    }

    Widget findComponentAt(final int n, final int n2) {
        return this;
    }

    /**
     * Despite its name, this writes byte 0 of packedIndices (the "from" gradient index for the
     * normal state), not the frameIndex field.
     */
    public final void setFrameIndex(final int n) {
        this.packedIndices = writeBits(this.packedIndices, n, 0);
    }

    private void setFrameLow(final short n) {
        this.packedFrames = writeBits(this.packedFrames, n, 0);
    }

    abstract void tick(final int millis);

    private void setFrameHigh(final short n) {
        this.packedFrames = writeBits(this.packedFrames, n, 8);
    }

    public final void setIndexHigh(final int n) {
        this.packedIndices = writeBits(this.packedIndices, n, 24);
    }

    public final void setIndexMid(final int n) {
        this.packedIndices = writeBits(this.packedIndices, n, 16);
    }

    public final void setIndexLow(final int n) {
        this.packedIndices = writeBits(this.packedIndices, n, 8);
    }

    /**
     * Only message type 12 runs the action, and only while the widget overlaps the visible band.
     * For example, at canvas Y 50 with height 20 and a band of 60..200, 70 > 60 and 50 < 200, so
     * it counts as visible.
     */
    boolean handleMessage(final byte type, final byte[] payload) {
        final boolean visible = this.getCanvasY() + (short)this.dimensions > this.getVisibleTop() && this.getCanvasY() < this.getVisibleBottom();
        return visible && type == 12 && this.runAction();
    }

    private void setHeight(final short height) {
        this.dimensions = writeShort(this.dimensions, height, 0);
    }

    private void setWidth(final short width) {
        this.dimensions = writeShort(this.dimensions, width, 16);
    }

    /**
     * Bottom of the intersection between the widget's own span and the parent's visible band.
     */
    protected int getVisibleBottom() {
        return Math.min(this.getCanvasY() + (short)this.dimensions, this.parent.getVisibleBottom());
    }

    protected int getVisibleTop() {
        return Math.max(this.getCanvasY(), this.parent.getVisibleTop());
    }

    protected Screen getScreen() {
        return this.parent.getScreen();
    }

    /**
     * Unfocusing the focused leaf sends it message 12, which may run its action. A hidden focused
     * leaf is then unfocused. getFocusedLeaf must return non-null here, since isHidden is called
     * on its result.
     */
    protected final boolean requestFocus(final boolean b) {
        final Screen screen = this.getScreen();
        final Widget active = screen.getFocusedLeaf();
        boolean handleMessage = false;
        if (!b && active == this) {
            handleMessage = this.handleMessage((byte)12, null);
        }
        if (active.isHidden()) {
            active.propagateFocus(false);
        }
        return handleMessage;
    }

    /**
     * Both checks can fire, so a widget taller than the band asks to be scrolled both ways.
     */
    protected void clampToBounds() {
        if (this.getCanvasY() + (short)this.dimensions > this.getVisibleBottom()) {
            this.parent.scrollIntoView(this);
        }
        if (this.getCanvasY() < this.getVisibleTop()) {
            this.parent.scrollIntoViewBack(this);
        }
    }

    /**
     * Clears the 8-bit field at shift and inserts the low byte of value. For 0xAABBCCDD, value
     * 0x1FF and shift 8, the result is 0xAABBFFDD.
     */
    static int writeBits(final int packed, final int value, final int shift) {
        return (packed & ~(255 << shift)) | (value & 255) << shift;
    }

    ByteStream getSurfaceReader() {
        return this.parent.getSurfaceReader();
    }

    ByteStream getSpriteReader() {
        return this.parent.getSpriteReader();
    }

    ByteStream getGlyphReader() {
        return this.parent.getGlyphReader();
    }

    boolean handleSecondaryAction(final int n) {
        return false;
    }

    ScreenManager getManager() {
        return this.parent.getManager();
    }

    void notifyParent() {
        if (this.parent != null) {
            // Asks the parent to redraw this widget's rectangle in the parent's coordinates;
            // nothing happens when the widget is detached.
            this.parent.drawSegment(this.posX, this.posY, this.dimensions >> 16, (short)this.dimensions);
        }
    }

    final void paint(final Surface surface, final int x, final int y, final int[] palette) {
        int[] array2 = null;
        final boolean drawn = this.isDrawn();
        // In the drawn state, byte 1 is used when it is nonzero; otherwise byte 0 is the style.
        final short bits = readBits(this.packedFrames, 8);
        short n4;
        if (drawn && bits != 0) {
            n4 = bits;
        }
        else {
            n4 = readBits(this.packedFrames, 0);
        }
        short n5 = n4;
        if (n5 != 0) {
            array2 = null;
            // An index out of range leaves array2 null. That is logged, no border is drawn, and
            // the gradient below then fills the full box.
            if (n5 >= 0 && n5 < surface.borderStyles.length) {
                array2 = surface.borderStyles[n5];
            }
            if ((array2) == null) {
                this.getLogger().logCodeMessageTime((short)2, (short)48, null, n5);
            }
            else {
                // border style: left, top, right and bottom sizes, then corner pixels, edge colours and the fill colour
                final Surface surface2 = surface;
                final int n9 = this.posX + x;
                final int n10 = this.posY + y;
                final int n11 = this.dimensions >> 16;
                final int n12 = (short)this.dimensions;
                int n13 = 0;
                final int n16 = array2[n13++];
                final int n19 = array2[n13++];
                final int n22 = array2[n13++];
                final int n25 = array2[n13++];
                // Height of the middle band between the top and bottom strips; a height of 30 with
                // strips of 4 and 4 leaves 22.
                final int n26 = n12 - n19 - n25;
                final int max = Math.max(surface2.clipLeft, n9 + n16);
                // Clipped middle span. At x 10, width 100, side borders 3 and 3 and a clip of
                // 0..200, max is 13 and n27 is min(107, 200) - 13 = 94. If this span is empty, no
                // part of the border is drawn.
                final int n27 = Math.min(n9 + n11 - n22, surface2.clipRight) - max;
                if (n27 > 0) {
                    if (n10 < surface2.clipBottom) {
                        if (n16 > 0 || n19 > 0) {
                            surface2.drawPixels(n9, n10, array2, n13, n16, n19, true);
                        }
                        // n13 moves past the corner pixels even when they are not drawn; the style
                        // array must keep this exact layout.
                        n13 += n16 * n19;
                        // Each row of the top strip has one colour, filled across the middle span.
                        for (int i = 0; i < n19; ++i) {
                            if (n10 + i < surface2.clipBottom && n10 + i >= surface2.clipTop) {
                                surface2.fillRow(max, n10 + i, n27, array2[n13]);
                            }
                            ++n13;
                        }
                        if (n22 > 0 || n19 > 0) {
                            surface2.drawPixels(n9 + n11 - n22, n10, array2, n13, n22, n19, true);
                        }
                        n13 += n22 * n19;
                    }
                    final int n28 = n10 + n19;
                    // Each left-border column has one colour, running the full middle height.
                    for (int j = 0; j < n16; ++j) {
                        if (n9 + j >= surface2.clipLeft) {
                            surface2.fillColumn(n9 + j, n28, n26, array2[n13]);
                        }
                        ++n13;
                    }
                    for (int k = 0; k < n22; ++k) {
                        if (n9 + n11 - n22 + k < surface2.clipRight) {
                            surface2.fillColumn(n9 + n11 - n22 + k, n28, n26, array2[n13]);
                        }
                        ++n13;
                    }
                    final int n29 = array2[n13++];
                    int n30;
                    // A fill colour of 0 means no fill, and the bottom strip starts straight after
                    // the middle band.
                    if (n29 == 0) {
                        n30 = n28 + n26;
                    }
                    else {
                        // l is the number of middle rows above clipTop and n31 the number of rows
                        // to draw before clipBottom. For n28 = -5, clipTop 0 and n26 22, l is 5,
                        // n30 is 0 and n31 is min(17, clipBottom).
                        int l = (n28 < surface2.clipTop) ? Math.min(n26, surface2.clipTop - n28) : 0;
                        n30 = n28 + l;
                        final int n31 = Math.min(n26 - l, surface2.clipBottom - n30);
                        if (n31 > 0) {
                            if ((n29 & 0xFF000000) == 0xFF000000) {
                                // opaque fill: draw one row and copy it down
                                surface2.fillRow(max, n30, n27, n29);
                                final int[] pixels = surface2.pixels;
                                final int n32 = max + surface2.stride * n30;
                                int n33 = n32;
                                final int n34 = n32;
                                // Copies one fewer row than n31, because the first row was filled
                                // directly.
                                int n35 = n31 - 1;
                                while (--n35 >= 0) {
                                    n33 += surface2.stride;
                                    System.arraycopy(pixels, n34, pixels, n33, n27);
                                }
                                n30 += n31;
                            }
                            else {
                                // A translucent fill blends with what each row already holds, so
                                // rows can't be copied and each row is filled on its own.
                                for (int n36 = n31; --n36 >= 0; ++n30) {
                                    surface2.fillRow(max, n30, n27, n29);
                                }
                            }
                        }
                    }
                    // The bottom strip uses the same corner and row-colour layout as the top
                    // strip, continuing from n13.
                    if (n30 < surface2.clipBottom) {
                        if (n16 > 0 || n25 > 0) {
                            surface2.drawPixels(n9, n30, array2, n13, n16, n25, true);
                        }
                        n13 += n16 * n25;
                        for (int n37 = 0; n37 < n25; ++n37) {
                            if (n30 + n37 < surface2.clipBottom && n30 + n37 >= surface2.clipTop) {
                                surface2.fillRow(max, n30 + n37, n27, array2[n13]);
                            }
                            ++n13;
                        }
                        if (n22 > 0 || n25 > 0) {
                            surface2.drawPixels(n9 + n11 - n22, n30, array2, n13, n22, n25, true);
                        }
                    }
                }
            }
        }
        int fromColor = 0;
        int toColor = 0;
        boolean gradient = false;
        // A "to" index of 0 turns the gradient off. Drawn widgets use bytes 2 and 3, others bytes
        // 0 and 1.
        if (drawn && this.getIndexHigh() != 0) {
            fromColor = palette[readBits(this.packedIndices, 16)];
            toColor = palette[this.getIndexHigh()];
            gradient = true;
        }
        else if (!drawn && this.getIndexLow() != 0) {
            fromColor = palette[readBits(this.packedIndices, 0)];
            toColor = palette[this.getIndexLow()];
            gradient = true;
        }
        // drawGradient divides by height - 1, so a height of 1 or less is not passed to it.
        if (gradient && (short)this.dimensions > 1) {
            if (array2 == null) {
                this.drawGradient(surface, this.posX + x, this.posY + y, this.dimensions >> 16, (short)this.dimensions, fromColor, toColor);
            }
            else {
                // With a border, the gradient is inset by the four border thicknesses.
                this.drawGradient(surface, this.posX + x + array2[0], this.posY + y + array2[1], (this.dimensions >> 16) - array2[0] - array2[2], (short)this.dimensions - array2[1] - array2[3], fromColor, toColor);
            }
        }
    }

    final void drawAt(final Surface surface, final int n, final int n2) {
        // On the first call, both frames are requested from the sprite reader, then bit 0x20000 is
        // set so later calls skip the requests.
        if (!this.isDirty()) {
            if (this.frameIndex != 0) {
                this.getSpriteReader().loadImage(this.frameIndex);
            }
            if (this.altFrame != 0) {
                this.getSpriteReader().loadImage(this.altFrame);
            }
            if (true != this.isDirty()) {
                final Widget widget = this;
                widget.flags ^= 0x20000;
            }
        }
        try {
            // A zero frame id draws nothing.
            final int activeFrame = this.getActiveFrame();
            if (activeFrame != 0) {
                final int n3 = this.dimensions >> 16;
                final short n4 = (short)this.dimensions;
                // The surface clip is set to the widget box and is still set after this method
                // returns.
                surface.setClip(this.posX + n, this.posY + n2, n3, n4);
                final ByteStream image = this.getSpriteReader().loadImage(activeFrame);
                if (image != null) {
                    // A positive advance means the image has an alpha mask. n17 = stride - advance
                    // is passed as the mask's start offset in the pixel data.
                    final int advance = image.getAdvance();
                    int n5 = image.getWidth();
                    int n6 = image.getHeight();
                    int n7 = 1000;
                    // scale to fit, in thousandths
                    if (((this.flags & 0x800) != 0x0)) {
                        // Scale in thousandths, keeping the aspect ratio. A 100x50 box and a
                        // 200x50 image give min(500, 1000) = 500, so the image is drawn 100x25
                        // after rounding by +500.
                        final int scale = Math.min(n3 * 1000 / n5, n4 * 1000 / n6);
                        if (scale != 1000) {
                            n5 = (n5 * scale + 500) / 1000;
                            n6 = (n6 * scale + 500) / 1000;
                            n7 = scale;
                        }
                    }
                    final int offsetX = image.getOffsetX();
                    // A negative offset centres the image. In the example above, x is (100 - 100)
                    // / 2 = 0 and y is (50 - 25) / 2 = 12.
                    final int n8 = (offsetX >= 0) ? offsetX : ((n3 - n5) / 2);
                    final int offsetY = image.getOffsetY();
                    final int n9 = (offsetY >= 0) ? offsetY : ((n4 - n6) / 2);
                    final int n10 = this.posY + n2 + n9;
                    // n11 and n12 are image rows cut off above and below the clip, and n13 the
                    // rows left. An image top at -4 with clipTop 0 gives n11 = 4.
                    final int n11 = (n10 >= surface.clipTop) ? 0 : (surface.clipTop - n10);
                    final int n12 = (n10 + n6 <= surface.clipBottom) ? 0 : (n10 + n6 - surface.clipBottom);
                    final int n13 = n6 - n11 - n12;
                    final int n14 = this.posX + n + n8;
                    final int n15 = (n14 >= surface.clipLeft) ? 0 : (surface.clipLeft - n14);
                    final int n16 = (surface.clipRight >= n14 + n5) ? 0 : (n14 + n5 - surface.clipRight);
                    if (n13 > 0) {
                        if (n5 - n15 - n16 > 0) {
                            final byte[] array = image.getPixelData();
                            final int n17 = image.getStride() - advance;
                            final int n18 = n10 + n11;
                            final int n19 = n14 + n15;
                            final int n20 = advance;
                            final int n21 = n5;
                            final int n22 = n15;
                            final int n23 = n11;
                            final int n24 = n12;
                            final int n25 = n13;
                            // An unscaled image in fullscreen is decoded in strips into the
                            // manager's shared buffer. Everything else goes to the surface reader
                            // in one call.
                            if (this.getManager().fullscreen && n7 == 1000) {
                                final ScreenManager renderState = this.getManager();
                                if (renderState.clipRegion == null) {
                                    // The buffer is created lazily with colorMode ints;
                                    // reserveMemory is given colorMode << 2, that is 4 bytes per
                                    // int.
                                    renderState.resources.reserveMemory(renderState.colorMode << 2);
                                    renderState.clipRegion = new int[renderState.colorMode];
                                }
                                final int[] clipRegion = renderState.clipRegion;
                                int[] array2 = null;
                                if (n20 > 0) {
                                    // run-length alpha mask state: position, remaining run, alpha
                                    array2 = new int[3];
                                    // Moves the mask past the rows cut off at the top, n23 rows of
                                    // n21 pixels each.
                                    Surface.skipRle(n23 * n21, array, n17, array2);
                                }
                                for (int n26 = 0, n27; n26 < n25; n26 += n27) {
                                    // Strip height is the rows that fit in the buffer minus one,
                                    // but at least 1. A 4096-int buffer and a width of 100 give 39
                                    // rows.
                                    n27 = Math.min(n25 - n26, Math.max(1, clipRegion.length / n21 - 1));
                                    // Decodes the strip's rows without the left-clipped columns.
                                    // If it returns false, the strip is not drawn but the loop
                                    // still advances.
                                    if (this.getGlyphReader().decodeRows(array, n17, n21 - n22, n22, n23 + n26, n27, clipRegion)) {
                                        if (n20 > 0) {
                                            // blend the decoded rows through the alpha mask
                                            int left = n19;
                                            int top = n18 + n26;
                                            final int rowWidth = n21 - n22;
                                            // The decoded width can extend past clipRight; right
                                            // cuts it there, and srcSkip then steps over the rest
                                            // of each row.
                                            final int right = Math.min(left + rowWidth, surface.clipRight);
                                            final int bottom = Math.min(top + n27, surface.clipBottom);
                                            int src = 0;
                                            if (left < surface.clipLeft) {
                                                src = surface.clipLeft - left;
                                                left = surface.clipLeft;
                                            }
                                            if (top < surface.clipTop) {
                                                src += (surface.clipTop - top) * rowWidth;
                                                top = surface.clipTop;
                                            }
                                            int dst = left + surface.stride * top;
                                            final int cols = right - left;
                                            int rows = bottom - top;
                                            final int dstSkip = surface.stride - cols;
                                            final int srcSkip = rowWidth - cols;
                                            // Mask pixels to skip between drawn rows: the undrawn
                                            // source columns plus the n22 columns clipped on the
                                            // left.
                                            final int maskSkip = srcSkip + n22;
                                            final int[] pixels = surface.pixels;
                                            final int[] channels = surface.channels;
                                            if (src + n22 > 0) {
                                                Surface.skipRle(src + n22, array, n17, array2);
                                            }
                                            // After each row, when maskSkip is nonzero, the mask
                                            // state is saved and advanced, and the loop is
                                            // re-entered to reload pos, run and alpha. rows keeps
                                            // counting down across re-entries. On exit, the state
                                            // is left in array2 for the next strip.
                                            rowLoop:
                                            while (true) {
                                                int pos = array2[0] + n17;
                                                int run = array2[1];
                                                int alpha = array2[2];
                                                while (--rows >= 0) {
                                                    int col = cols;
                                                    while (--col >= 0) {
                                                        if (run == 0) {
                                                            // A mask byte of 64 or more, once shifted left 2,
                                                            // exceeds 0xFF and starts a run: the next byte gives
                                                            // the run length, and alpha keeps bits 0xFC. Byte
                                                            // 0x45 gives 276, then alpha 20, and a following
                                                            // byte of 3 covers 2 more pixels. A byte below 64 is
                                                            // a single pixel with alpha of byte times 4.
                                                            if (((alpha = (array[pos++] & 0xFF) << 2) & ~0xFF) != 0) {
                                                                run = (array[pos++] & 0xFF) - 1;
                                                                alpha &= 0xFC;
                                                            }
                                                        }
                                                        else {
                                                            --run;
                                                        }
                                                        final int color = clipRegion[src++];
                                                        // 0xFC counts as fully opaque and the colour is
                                                        // copied as is; alpha 0 leaves the pixel alone.
                                                        // Other values are blended with red/blue and green
                                                        // split apart.
                                                        if ((alpha & 0xFC) == 0xFC) {
                                                            pixels[dst] = color;
                                                        }
                                                        else if ((alpha & 0xFF) != 0) {
                                                            channels[0] = color & 0xFF00FF;
                                                            channels[1] = color & 0xFF00;
                                                            pixels[dst] = Surface.blend(alpha, channels[0], channels[1], pixels[dst]);
                                                        }
                                                        ++dst;
                                                    }
                                                    dst += dstSkip;
                                                    if (srcSkip != 0) {
                                                        src += srcSkip;
                                                    }
                                                    if (maskSkip != 0) {
                                                        array2[0] = pos - n17;
                                                        array2[1] = run;
                                                        array2[2] = alpha;
                                                        Surface.skipRle(maskSkip, array, n17, array2);
                                                        continue rowLoop;
                                                    }
                                                }
                                                array2[0] = pos - n17;
                                                array2[1] = run;
                                                array2[2] = alpha;
                                                break;
                                            }
                                        }
                                        else {
                                            // Without a mask, the decoded strip is copied straight
                                            // to the surface.
                                            surface.drawPixels(n19, n18 + n26, clipRegion, 0, n21 - n22, n27, false);
                                        }
                                    }
                                }
                            }
                            else {
                                // Passes the cut-off amounts, whether a mask is present and the
                                // scale in thousandths.
                                this.getSurfaceReader().drawImage(array, n19, n18, n23, n24, n22, n16, n20 > 0, n17, surface, n7);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any failure while drawing is logged with code 79 and swallowed, so the frame is
            // simply left undrawn.
            this.getLogger().logError((short)79, null, ex);
        }
    }

    private int getActiveFrame() {
        if (this.isDrawn() && this.altFrame != 0) {
            return this.altFrame;
        }
        return this.frameIndex;
    }

    /**
     * Acts only on a real change. Selecting, but not deselecting, also fires linkedId on the
     * parent; every change triggers a redraw.
     */
    private void applyFocus(final boolean b) {
        if (b != this.isSelected()) {
            this.flags ^= 0x10000;
            if (b && this.linkedId != 0 && this.parent != null) {
                this.parent.performAction(this.linkedId);
            }
            this.notifyParent();
        }
    }

    /**
     * Redraws only when the image that arrived is the one currently shown.
     */
    void imageArrived(final int imageId) {
        if (imageId == this.getActiveFrame()) {
            this.notifyParent();
        }
    }

    private boolean isDirty() {
        return (this.flags & 0x20000) == 0x20000;
    }

    /**
     * A selected widget is drawn. Otherwise, a disabled widget counts as drawn when its nearest
     * enabled ancestor is selected and has no lead, unless that ancestor has a parent but no
     * grandparent. An enabled, unselected widget is never drawn.
     */
    final boolean isDrawn() {
        if (this.isSelected()) {
            return true;
        }
        if (!this.isEnabled()) {
            Container container;
            for (container = this.parent; container != null && !container.isEnabled(); container = container.parent) {}
            if (container == null || container.parent == null || container.parent.parent != null) {
                if (container != null && container.isSelected() && container.getLead() == null) {
                    return true;
                }
            }
        }
        return false;
    }

    void propagateFocus(final boolean b) {
        this.applyFocus(b);
    }

    /**
     * The base class ignores the second flag.
     */
    void setActive(final boolean b, final boolean b2) {
        this.applyFocus(b);
    }

    private void drawGradient(final Surface surface, final int x, final int y, final int width, final int height, final int fromColor, final int toColor) {
        final int top = Math.max(surface.clipTop, y);
        final int left = Math.max(surface.clipLeft, x);
        final int cols = Math.min(surface.clipRight, x + width) - left;
        final int rows = Math.min(surface.clipBottom, y + height) - top;
        int row = top;
        final int fromA = fromColor >>> 24;
        final int fromR = fromColor >>> 16 & 0xFF;
        final int fromG = fromColor >>> 8 & 0xFF;
        final int fromB = fromColor & 0xFF;
        final int toA = toColor >>> 24;
        final int toR = toColor >>> 16 & 0xFF;
        final int toG = toColor >>> 8 & 0xFF;
        final int toB = toColor & 0xFF;
        // per-row channel steps in 8.8 fixed point
        final int stepA = (toA - fromA << 8) / (height - 1);
        final int stepR = (toR - fromR << 8) / (height - 1);
        final int stepG = (toG - fromG << 8) / (height - 1);
        final int stepB = (toB - fromB << 8) / (height - 1);
        int a = fromA << 8;
        int r = fromR << 8;
        int g = fromG << 8;
        int b = fromB << 8;
        // Rows above the clip are skipped by advancing each channel by that many steps, so the
        // visible rows keep their colours.
        final int skipped = surface.clipTop - y;
        if (skipped > 0) {
            a += stepA * skipped;
            r += stepR * skipped;
            g += stepG * skipped;
            b += stepB * skipped;
        }
        for (int i = rows; --i >= 0; ++row) {
            // Each integer part sits in bits 8..15 of its 8.8 value; the shifts and masks move it
            // into the alpha, red, green and blue bytes.
            surface.fillRow(left, row, cols, (a << 16 & 0xFF000000) | (r << 8 & 0xFF0000) | (g & 0xFF00) | b >>> 8);
            a += stepA;
            r += stepR;
            g += stepG;
            b += stepB;
        }
    }

    /**
     * 16-bit version of writeBits. value is masked to 0xFFFF so a negative short does not spill
     * into the other half; writeShort(0x00640000, 20, 0) gives 0x00640014.
     */
    private static int writeShort(final int packed, final short value, final int shift) {
        return (packed & ~(65535 << shift)) | (value & 0xFFFF) << shift;
    }
}
