/*
 * Keeps a stack of Screen objects alongside a parallel stack of integer ids, and turns changes to
 * that stack into repaints of a shared Surface. Keyed messages arrive through handle() for the
 * keys listed by register(). They update the palette, the sprite table, the fullscreen flag and
 * colour mode, and the special screen ids. Stack changes and drawFrame() queue at most three dirty
 * rectangles through updateBuffers(). paint() only runs after setPaused(true). It redraws those
 * rectangles and hands the pixels to the canvas through animate(), which can slide or fade between
 * frames. After a size change, saveState() rebuilds the layout and sends the surviving screens to
 * the output stream as message 51.
 */
package unnamed;

public final class ScreenManager implements ByteStream {
    public final ByteStream logger;
    public final ByteStream resources;
    public final ByteStream canvas;
    public final ByteStream properties;
    public final ByteStream renderer;
    public final ByteStream cacheStore;

    public int dragCount = 0;
    public int lastDragY = 0;
    /**
     * Holds up to 256 sprites, indexed by the unsigned byte id from message 50. Each sprite is
     * four header ints followed by one resolved colour per pixel.
     */
    public final int[][] sprites;
    /**
     * Holds 256 colour entries, indexed by the unsigned byte type from message 16, so every index
     * that can be read is in range.
     */
    public final int[] palette;
    public Screen pressedLayer = null;
    public int pressX = 0;
    public long startTime = 0;
    public int viewHeight;
    private int viewWidth;
    /**
     * Sets the amount passed to reserveMemory before each dirty rectangle is painted. It is 40000
     * normally. In fullscreen it is four times the pixel count plus 10000; for example, 240x320
     * gives 307200 + 10000 = 317200.
     */
    private int bufferLimit = 40000;
    public boolean fullscreen = false;
    /**
     * Holds the running union of every dirty rectangle queued since the queue was last emptied.
     * updateBuffers() uses it to collapse the queue when all slots are full.
     */
    private int[] tmpMatrix = new int[6];
    /**
     * Holds three dirty-rectangle slots of six ints each. Only the first bufferCount slots are
     * live. paint() uses elements 0 to 3 as the clip, and updateBuffers() treats elements 2 and 3
     * as width and height.
     */
    private int[][] buffers;
    private int bufferCount = 0;
    /**
     * Holds the transition type given with the most recent dirty rectangle. paint() passes it to
     * animate(): 0 means no transition, 1 and 2 slide, and 3 fades.
     */
    private int flushMode;
    public int[] clipRegion;
    public int colorMode = 0;
    /**
     * Holds a temporary rectangle for unions, so that tmpMatrix is not overwritten while it is
     * still being read.
     */
    private int[] scratch = new int[6];
    ByteStream output;
    /**
     * Is set when a partial screen is popped. The next paint() then repaints from the bottom of
     * the stack and shades behind each non-opaque screen, instead of starting at
     * topNonModalIndex().
     */
    private boolean skipRedraw = false;
    public int pressY = 0;
    private boolean animating = false;
    /**
     * Holds the id of the main screen. It can be replaced by message 52. The ids 98, 100 and the
     * others in isSystemId() are reserved for built-in screens.
     */
    private int rootId = 101;
    public int idInfo = 65545;
    public int idHelp = 65544;
    public int idGame = 65547;
    public boolean dirty = false;
    public int dragThreshold = -1;
    /**
     * Is true while a resize submission is being held back. While it is set, setScreen() parks
     * non-system screens in savedIds and savedScreens and triggers saveState(true) instead of
     * showing them.
     */
    private boolean pendingSwitch = false;
    public int lastKey = 0;
    private int lastHeight;
    private int lastWidth;
    public int[] pixels = null;
    public int pixelOffset;
    public ByteStream pendingListener;
    public Surface surface = null;
    private IntList savedIds = null;
    public ObjectList savedScreens = null;
    private boolean wasShown = false;
    /**
     * Becomes true once a screen with a non-zero id has been shown and resizeSurface() has
     * recorded lastWidth and lastHeight as the reference size. saveState() does nothing until this
     * flag and wasShown are both set.
     */
    private boolean sizeKnown = false;
    /**
     * Holds the ids of the screens in screenStack at the same indexes. Every push and pop in this
     * class updates both lists together, so the two stay the same size.
     */
    public final IntList idStack = new IntList();
    public final ObjectList screenStack = new ObjectList();
    public boolean paused = false;
    private long startMillis = System.currentTimeMillis();
    public Long requestedAt = null;
    public Integer pendingId = null;
    public Integer conflictId;
    public int pendingFlags = 0;
    private int fadeSteps = 0;

    /**
     * Prepares the three dirty-rectangle slots and fills palette entries 1 and 2 from config keys
     * 27 and 28, using fixed defaults when a key is missing. It then creates the first Surface.
     * Because wasShown is still false, the saveState() that resizeSurface() calls does nothing at
     * this point.
     */
    public ScreenManager(ByteStream logger, ByteStream resources, ByteStream canvas, ByteStream properties,
                         ByteStream renderer, ByteStream output, ByteStream config, ByteStream cacheStore) {
        this.logger = logger;
        this.resources = resources;
        this.canvas = canvas;
        this.properties = properties;
        this.renderer = renderer;
        this.output = output;
        this.cacheStore = cacheStore;
        this.buffers = new int[3][];
        int idx = this.buffers.length;
        while (--idx >= 0) {
            this.buffers[idx] = new int[6];
        }

        Integer color1 = config.getInteger(27);
        Integer color2 = config.getInteger(28);
        this.palette = new int[256];
        this.palette[0] = 2;
        this.palette[1] = (color1 == null) ? -16777216 : color1.intValue();
        this.palette[2] = (color2 == null) ? -1 : color2.intValue();
        this.palette[255] = -1660944384;
        this.sprites = new int[256][];
        this.viewHeight = canvas.getHeight();
        this.viewWidth = canvas.getWidth();
        this.lastHeight = this.viewHeight;
        this.lastWidth = this.viewWidth;
        resizeSurface(false);
    }

    /**
     * Reports how long the pending request has been open, as an int count of milliseconds, before
     * clearing all pending state. This requires requestedAt to have been set whenever pendingId
     * is.
     */
    public void onClosed(boolean terminating) {
        if (this.pendingId != null) {
            int elapsed = (int) (System.currentTimeMillis() - this.requestedAt.longValue());
            this.output.reportDuration((byte) 0, this.pendingId.intValue(), elapsed, terminating);
        }
        resetState();
    }

    /** Returns true if the root screen or the waiting screen is on top. */
    public boolean isAtRoot() {
        // Treats any RuntimeException thrown while reading the top id as "not at root".
        try {
            int currentId = currentId();
            return currentId == this.rootId || currentId == 100;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Forwards a newly loaded image id, but only while painting is enabled. The first pass reaches
     * every screen except the top one and resets the clip before each screen. The second pass
     * covers the top screen and any partial screens stacked under it, down to the first full
     * screen.
     */
    public void imageArrived(int imageId) {
        if (this.paused) {
            int stackSize = this.screenStack.size;
            for (int i = 0; i < stackSize - 1; i++) {
                Screen entry = screenAt(i);
                this.surface.resetClip();
                entry.imageArrived(imageId);
            }
            this.surface.resetClip();
            for (int i = topNonModalIndex(); i < this.screenStack.size; i++) {
                screenAt(i).imageArrived(imageId);
            }
        }
    }

    public void handle(int key, ByteStream in) {
        int i;
        switch (key) {
            case 16: {
                // palette entries
                short count = in.readUnsignedByte();
                // Each entry is one unsigned byte index followed by a four-byte colour, so message
                // 16 costs five bytes per entry after the count.
                for (int j = 0; j < count; j++) {
                    short type = in.readUnsignedByte();
                    int value = in.readInt();
                    this.palette[type] = value;
                }
                return;
            }
            case 38: {
                // fullscreen flag and color mode
                boolean flag = (in.readByte() & 0x1) != 0;
                int colorMode = in.readInt();
                // Recomputes bufferLimit only when the flag actually changes. resizeSurface() also
                // updates it later if the view size changes while fullscreen is on.
                if (this.fullscreen != flag) {
                    this.fullscreen = flag;
                    if (this.fullscreen) {
                        this.bufferLimit = this.viewHeight * this.viewWidth << 2;
                        this.bufferLimit += 10000;
                    } else {
                        this.bufferLimit = 40000;
                    }
                }
                if (this.colorMode != colorMode) {
                    this.colorMode = colorMode;
                    // Dropping clipRegion forces it to be rebuilt for the new colour mode.
                    this.clipRegion = null;
                }
                return;
            }
            case 50: {
                // indexed sprites: local color table followed by one index per pixel
                int count = in.readUnsignedShort();
                while (--count >= 0) {
                    short id = in.readUnsignedByte();
                    short length = in.readUnsignedByte();
                    int[] data = new int[length];
                    for (i = 0; i < length; i++) {
                        data[i] = in.readInt();
                    }
                    short componentCount = in.readUnsignedByte();
                    short width = in.readUnsignedByte();
                    short height = in.readUnsignedByte();
                    short flags = in.readUnsignedByte();
                    // Counts the index bytes that follow. For example, componentCount 0, height 9,
                    // width 9 and flags 0 give (0+9+1)*(9+0+1) = 100 bytes, so the sprite array
                    // gets 104 ints.
                    int totalSize = (componentCount + height + 1) * (width + flags + 1);
                    // If the declared size is larger than the bytes left, the sprite is logged and
                    // skipped without its index bytes being read.
                    if (totalSize > in.remaining()) {
                        this.logger.logCode((short) 2, (short) 20);
                    } else {
                        int[] sprite = new int[totalSize + 4];
                        i = 0;
                        sprite[i++] = componentCount;
                        sprite[i++] = width;
                        sprite[i++] = height;
                        sprite[i++] = flags;
                        boolean indicesInRange = true;
                        // Reads all the index bytes even after a bad index is seen, so the stream
                        // stays aligned for the next sprite. An out-of-range slot is left as zero.
                        for (int remaining = totalSize; --remaining >= 0;) {
                            short index = in.readUnsignedByte();
                            if (index < data.length) {
                                sprite[i++] = data[index];
                            } else {
                                indicesInRange = false;
                                i++;
                            }
                        }
                        // Stores the sprite only if every index was found in its local colour
                        // table. Otherwise the previous sprite with that id is kept.
                        if (indicesInRange) {
                            this.sprites[id] = sprite;
                        } else {
                            this.logger.logCode((short) 2, (short) 20);
                        }
                    }
                }
                return;
            }
            case 52:
                // screen ids
                this.rootId = in.readInt();
                this.idInfo = in.readInt();
                this.idHelp = in.readInt();
                this.idGame = in.readInt();
                return;
            default:
                this.logger.logCode((short) 2, (short) 110);
        }
    }

    /**
     * Lists the message keys that handle() understands. The list must match the cases of
     * handle()'s switch, or messages will reach the default branch and be logged.
     */
    public void register(IntList keyMap) {
        keyMap.add(16);
        keyMap.add(50);
        keyMap.add(38);
        keyMap.add(52);
    }

    /**
     * Records the key even when no screen is shown. An exception thrown by the screen is logged
     * with its message instead of being passed on to the caller.
     */
    public void setKey(int key) {
        this.lastKey = key;
        Screen target = currentScreen();
        if (target != null) {
            try {
                target.keyPressed(key);
            } catch (Exception e) {
                this.logger.logCodeMessage((short) 1, (short) 14, e.getMessage());
            }
        }
    }

    public void paint() {
        // Does nothing until painting is enabled and at least one dirty rectangle is queued.
        if (this.paused && this.bufferCount > 0) {
            if (!this.screenStack.isEmpty()) {
                int startIdx;
                boolean allowSwitch;
                if (this.skipRedraw) {
                    startIdx = 0;
                    allowSwitch = true;
                    this.skipRedraw = false;
                } else {
                    startIdx = topNonModalIndex();
                    allowSwitch = false;
                }
                // A new Surface means the old rectangles no longer apply, so the queue is
                // collapsed to one rectangle covering the whole view.
                if (resizeSurface(false)) {
                    RectMath.set(this.buffers[0], 0, 0, this.viewWidth, this.viewHeight);
                    RectMath.copy(this.buffers[0], this.tmpMatrix);
                    this.bufferCount = 1;
                }
                // Sets the slide speed in pixels per frame; for example, a width of 240 gives 30.
                int animSteps = this.viewWidth / 8;
                // Before any transition, the back buffer is allocated if needed. A fade is set up
                // to run over three steps, while a slide starts one step in, at width minus
                // animSteps; for a width of 240 that is 210.
                if (this.flushMode != 0) {
                    Surface surf = this.surface;
                    if (surf.backBuffer == null) {
                        surf.backBuffer = new int[surf.pixelCount];
                    }
                    int idx = this.flushMode;
                    if (idx == 3) {
                        this.fadeSteps = 3;
                    } else {
                        this.fadeSteps = this.surface.width - animSteps;
                    }
                    this.animating = true;
                    this.surface.swapBuffers();
                }
                // Paints the rectangles from the newest to the oldest, clipping each one and
                // repainting every screen from startIdx upward. bufferCount ends the loop at zero,
                // which empties the queue.
                for (int i = this.bufferCount; --i >= 0;) {
                    this.surface.resetClip();
                    this.surface.setClip(this.buffers[i][0], this.buffers[i][1], this.buffers[i][2], this.buffers[i][3]);
                    this.resources.reserveMemory(this.bufferLimit);
                    for (int j = startIdx; j < this.screenStack.size; j++) {
                        Screen screen = screenAt(j);
                        if (allowSwitch && !screen.isOpaque()) {
                            this.surface.shade();
                        }
                        screen.paintChildren(this.surface, 0, 0, this.palette);
                    }
                    this.bufferCount--;
                }
                // Puts the memory reservation back to the normal 40000 before the frame is shown.
                this.resources.reserveMemory(40000);
                animate(this.flushMode, animSteps);
            }
        }
    }

    public void reset() {
        resetState();
    }

    public void dispatchData(int i, ByteStream data) {
        // Searches from the top of the stack and delivers the data only to the highest screen with
        // a matching id.
        for (int index = this.screenStack.size; --index >= 0; ) {
            if (this.idStack.get(index) == i) {
                screenAt(index).readData(data);
                break;
            }
        }
    }

    /**
     * Shows the screen when forced by flag, or when its id is the one being waited for. If the
     * root or waiting screen is on top, the pending request is first reported as closed and a root
     * screen is popped. pendingFlags is read beforehand because onClosed() clears it.
     */
    public void addScreen(int i, Screen screen, boolean flag, boolean navigate) {
        boolean changed = this.pendingId != null && this.pendingId.intValue() == i;
        if (flag || changed) {
            int flags = this.pendingFlags;
            if (isAtRoot()) {
                onClosed(false);
                if (currentId() == this.rootId) {
                    popScreen(false);
                }
            }
            pushScreen(i, screen, flags);
            flag = true;
            changed = true;
        }
        // When navigating, a screen already on the stack with this id is replaced in place at the
        // same index and the whole surface is marked dirty. This does not change the order of the
        // stack.
        if (navigate && !flag) {
            int index = this.idStack.indexOf(i);
            if (index >= 0) {
                changed = true;
                if (index < 0 || index >= this.screenStack.size) {
                    throw new IndexOutOfBoundsException();
                }
                this.screenStack.elements[index] = screen;
                updateSurface(0);
            }
        }
        // Any change made here, whether a push or a replacement, is followed by a call to
        // loadScreen with false.
        if (changed) {
            this.resources.loadScreen(i, false);
        }
    }

    public void refreshIfCurrent(int i) {
        if (currentId() == i) {
            updateSurface(0);
        }
    }

    /**
     * Enabling painting marks the whole surface dirty, so the first paint() afterwards redraws
     * everything.
     */
    public void setPaused(boolean flag) {
        this.paused = flag;
        if (this.paused) {
            updateSurface(0);
        }
    }

    public void warnIfDuplicate(int i) {
        // Logs the pending id's text. This relies on pendingId being set whenever conflictId is.
        if (this.conflictId != null && i == this.conflictId.intValue()) {
            this.logger.logCodeMessage((short) 3, (short) 107, this.pendingId.toString());
        }
    }

    public void showMessage(String s) {
        // Only updates the waiting screen when it is the one on top; otherwise the message is
        // dropped.
        if (currentId() == 100) {
            showWaiting(s);
        }
    }

    /** Adds a dirty rectangle, merging it into an existing one when their union is not much larger. */
    private void updateBuffers(int x, int y, int w, int h,
                               int producing) {
        // When all three slots are in use, the new rectangle is combined with the running union
        // into slot 0. This leaves one rectangle covering everything queued so far.
        if (this.bufferCount == this.buffers.length) {
            RectMath.set(this.buffers[1], x, y, w, h);
            RectMath.union(this.tmpMatrix, this.buffers[1], this.buffers[0]);
            RectMath.copy(this.buffers[0], this.tmpMatrix);
            this.bufferCount = 1;
        } else {
            RectMath.set(this.buffers[this.bufferCount], x, y, w, h);
            boolean merged = false;
            if (this.bufferCount == 0) {
                RectMath.copy(this.buffers[0], this.tmpMatrix);
            } else {
                RectMath.copy(this.tmpMatrix, this.scratch);
                // Extends the running union with the new rectangle, which sits in the next free
                // slot.
                RectMath.union(this.scratch, this.buffers[this.bufferCount], this.tmpMatrix);
                for (int i = 0; i < this.bufferCount; i++) {
                    if (merged) {
                        break;
                    }
                    RectMath.union(this.buffers[i], this.buffers[this.bufferCount], this.scratch);
                    // Merges the new rectangle into an existing one only if their bounding box is
                    // smaller than 6/5 of the two areas added together. Two adjacent 10x10
                    // rectangles give 200 < 240 and are merged; 10x10 rectangles at x 0 and x 50
                    // give 600 and are kept apart.
                    if (this.scratch[3] * this.scratch[2] < (this.buffers[i][3] * this.buffers[i][2] + this.buffers[this.bufferCount][3] * this.buffers[this.bufferCount][2]) * 6 / 5) {
                        RectMath.copy(this.scratch, this.buffers[i]);
                        merged = true;
                    }
                }
            }
            // A merged rectangle is left in the unused slot, but because bufferCount does not
            // grow, it is overwritten by the next call.
            if (!merged) {
                this.bufferCount++;
            }
        }
        // The transition type of the latest call replaces any earlier one.
        this.flushMode = producing;
    }

    public int elapsedMillis() {
        // Counts milliseconds since construction, truncated to an int.
        return (int) (System.currentTimeMillis() - this.startMillis);
    }

    public void drawFrame(int x, int y, int w, int h) {
        updateBuffers(x, y, w, h, 0);
    }

    /**
     * A full-height screen first removes an overlay from the top, without a repaint, so that it
     * does not stack above it.
     */
    public void pushScreen(int id, Screen screen, int flags) {
        if (!screen.isPartial()) {
            popIfPossible(false);
        }
        setScreen(id, screen, flags);
    }

    public void animateIn() {
        // Uses a step equal to the full width, so a running slide reaches zero in one frame.
        animate(0, this.viewWidth);
    }

    public void switchToId(int id) {
        // Shows the loaded screen only if it is an overlay and not already on top. A missing
        // screen is logged with its id in hex, and a non-overlay is logged and ignored.
        Screen screen = this.resources.loadScreen(id, true);
        if (screen == null) {
            this.logger.logCodeMessage((short) 5, (short) 21, Integer.toHexString(id));
        } else if (currentId() != id) {
            if (screen.isOverlay()) {
                setScreen(id, screen, 0);
            } else {
                this.logger.logCodeMessage((short) 3, (short) 130, String.valueOf(id));
            }
        }
    }

    /**
     * Builds a full-canvas alert with id 98. Because it is marked alwaysOnTop, setScreen() keeps
     * it above any overlay pushed later. The main text fills the height minus three glyph heights.
     * The hint line says what the star key does.
     */
    public void showAlert(String line1, String line2) {
        int width = this.canvas.getWidth();
        int height = this.canvas.getHeight();
        Screen dlg = new Screen(width, height, this);
        dlg.setStyle(1);
        dlg.setFrameIndex(1);
        dlg.setIndexLow(1);
        dlg.setIndexMid(1);
        dlg.setIndexHigh(1);
        dlg.alwaysOnTop = true;
        BitmapFont font = this.resources.getFont(1);
        if (font != null) {
            short h = font.glyphHeight;
            TextBlock label = new TextBlock(line1, 1, 0, width, height - 3 * h);
            label.setColorIndex(2);
            label.setAlignment((short) 0);
            dlg.addChild(label);
        }
        for (int i = 0; i <= 0; i++) {
            dlg.addCommand(0, (byte) 0, (short) 1, (byte[]) null);
        }
        byte font_id = this.resources.getHintFontId();
        if (font_id != -1) {
            TextBlock label;
            // Without a help text, the extra command uses type 1. With help, it uses type 6 and
            // carries the text and a true flag as its payload.
            if (line2 == null) {
                label = createLabel("Press * to exit", font_id, (short) 42, (short) 1, (byte) 2);
                dlg.addCommand(0, (byte) 1, (short) 1, (byte[]) null);
            } else {
                label = createLabel("Press * for help", font_id, (short) 42, (short) 1, (byte) 2);
                ByteStream payload = new ByteArrayStream();
                payload.writeString(line2);
                payload.writeBoolean(true);
                dlg.addCommand(0, (byte) 6, (short) 1, payload.getData());
            }
            dlg.addChild(label);
        }
        setScreen(98, dlg, 0);
    }

    public void showMain() {
        switchToId(this.rootId);
        // When a listener is waiting, the root screen is painted straight away before the worker
        // is woken.
        if (this.pendingListener != null) {
            paint();
            this.pendingListener.wakeWorker();
        }
    }

    public void setScreen(int i, Screen screen, int mode) {
        boolean start_over = true;
        // During a held-back resize, the root id is ignored and other non-system screens are
        // parked until the new layout has been submitted. System screens are still shown, but
        // start_over stays false so the parked lists survive.
        if (this.pendingSwitch) {
            if (i == this.rootId) {
                return;
            }
            if (!isSystemId(i)) {
                // remember the screen until the resized layout has been submitted
                this.savedIds.add(i);
                this.savedScreens.add(screen);
                this.pendingSwitch = false;
                saveState(true);
                return;
            }
            start_over = false;
        }
        if (i != 0) {
            this.wasShown = true;
        }
        // An overlay is stacked on top. If the current top is alwaysOnTop, it is lifted off first
        // and put back above the new screen. In that case no repaint or command update is issued,
        // because the kept screen is still what is visible.
        if (screen.isOverlay()) {
            Screen previous = currentScreen();
            int previousId = currentId();
            if (previous != null && previous.alwaysOnTop) {
                popTop(true);
            } else {
                previous = null;
            }
            switchTo(screen, i);
            if (previous == null) {
                if (!screen.isOpaque()) {
                    this.surface.shade();
                }
                updateSurface(0);
                notifyScreen(screen);
            } else {
                // put the screen that stays on top back above the new one
                switchTo(previous, previousId);
            }
        } else {
            // A full screen clears the whole stack, calling onRemoved on each entry, and becomes
            // the only entry. Its mode is passed on as the transition for the repaint, and an
            // alwaysOnTop screen that was on top is pushed back above it.
            if (start_over) {
                this.savedIds = null;
                this.savedScreens = null;
            }
            Screen previous = currentScreen();
            int previousId = currentId();
            if (previous != null && !previous.alwaysOnTop) {
                previous = null;
            }
            for (int j = 0; j < this.screenStack.size; j++) {
                screenAt(j).onRemoved();
            }
            this.screenStack.clear();
            this.idStack.clear();
            pushIfNew(screen, i);
            if (previous == null) {
                updateSurface(mode);
                notifyScreen(screen);
            } else {
                switchTo(previous, previousId);
            }
        }
        // Copies the title of whatever ends up on top to the output's handler, if one is attached.
        if (this.output.getHandler() != null) {
            this.output.getHandler().setTitle(currentScreen().getTitle());
        }
    }

    public void ensureScreen() {
        if (!isAtRoot()) {
            updateSurface(0);
        }
    }

    public Screen currentScreen() {
        // Returns null on an empty stack. currentId() returns -1 in the same case.
        int count = this.screenStack.size;
        if (count == 0) {
            return null;
        }
        return (Screen) this.screenStack.get(count - 1);
    }

    public int currentId() {
        if (this.idStack.size() == 0) {
            return -1;
        }
        return this.idStack.get(this.idStack.size() - 1);
    }

    public boolean containsScreen(Screen screen) {
        for (int i = 0; i < this.screenStack.size; i++) {
            // Uses equals, so an equal but separate Screen counts as present. indexOf() compares
            // by identity instead.
            if (this.screenStack.elements[i].equals(screen)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a full-canvas dialog with an image area in the top half. Below it is a label four
     * glyph heights tall, which is given the frames array through its options field. It has two
     * commands, with ids 1 and 2.
     */
    public Screen createDialog(String text, String[] frames) {
        int width = this.canvas.getWidth();
        int height = this.canvas.getHeight();
        Screen dialog = new Screen(width, height, this);
        dialog.setStyle(2);
        dialog.setFrameIndex(1);
        dialog.setIndexLow(1);
        dialog.setIndexMid(1);
        dialog.setIndexHigh(1);
        TextBlock image = new TextBlock(null, 0, 0, width, height / 2);
        image.frameIndex = 101;
        dialog.addChild(image);
        BitmapFont font = this.resources.getFont(1);
        if (font != null) {
            short h = font.glyphHeight;
            TextBlock label = new TextBlock(text, 1, height / 2, width, h << 2);
            label.setColorIndex(2);
            label.options = frames;
            label.setAlignment((short) 2);
            dialog.addChild(label);
        }
        for (int i = 0; i < 2; i++) {
            dialog.addCommand(i, (byte) 0, (short) (i + 1), (byte[]) null);
        }
        return dialog;
    }

    /**
     * Places a one-line label along the bottom edge of the canvas. The font must exist, because
     * its glyph height is read without a null check.
     */
    public TextBlock createLabel(String text, int fontId, short shortcutKey, short actionId, byte alignment) {
        BitmapFont font = this.resources.getFont(fontId);
        short h = font.glyphHeight;
        int y = this.canvas.getHeight() - h;
        TextBlock block = new TextBlock(text, fontId, y, this.canvas.getWidth(), h);
        block.setColorIndex(2);
        block.setAlignment(alignment);
        block.shortcutKey = shortcutKey;
        block.actionId = actionId;
        return block;
    }

    public void showWaiting(String message) {
        // Builds three text variants with one to three trailing dots, padded with spaces to the
        // same length. The dialog starts on the last one and is shown as screen 100.
        String[] frames = new String[]{
            message + ".  ",
            message + ".. ",
            message + "..."
        };
        Screen screen = createDialog(frames[2], frames);
        setScreen(100, screen, 0);
    }

    /**
     * Does nothing if the id is already on top. If the new screen is partial and pushing it
     * changed the bottom edge of the old top, the old top's scroll is updated. This needs a
     * non-empty stack.
     */
    private void switchTo(Screen newScreen, int i) {
        if (currentId() == i) {
            return;
        }
        Screen oldScreen = currentScreen();
        int oldFlags = oldScreen.getBottom();
        pushIfNew(newScreen, i);
        if (newScreen.isPartial() && oldScreen.getBottom() != oldFlags) {
            oldScreen.updateScroll();
        }
    }

    /**
     * Records the bottom edge of the screen below before popping. Popping a partial screen sets
     * skipRedraw, so the next paint repaints from the bottom. With doUpdate, the screen below also
     * gets its scroll updated if its bottom moved, and the surface is marked dirty.
     */
    private Screen popScreen(boolean doUpdate) {
        Screen popped = currentScreen();
        int stackCount = this.screenStack.size;
        Screen below = (stackCount >= 2) ? (Screen) this.screenStack.get(stackCount - 2) : null;
        int stateBefore = (below == null) ? -1 : below.getBottom();
        if (popped != null) {
            popTop(doUpdate);
            if (below != null && popped.isPartial()) {
                if (doUpdate && below.getBottom() != stateBefore) {
                    below.updateScroll();
                }
                this.skipRedraw = true;
            }
        }
        if (doUpdate) {
            updateSurface(0);
        }
        if (below != null) {
            notifyScreen(below);
        }
        if (below != null && this.output.getHandler() != null) {
            this.output.getHandler().setTitle(below.getTitle());
        }
        return popped;
    }

    /**
     * Requires a non-empty stack, because the top screen is read without a null check.
     */
    public void popIfPossible(boolean doSwitch) {
        if (currentScreen().isOverlay()) {
            popScreen(doSwitch);
        }
    }

    public boolean popIfTop(int id) {
        if (currentId() == id && currentScreen().isOverlay()) {
            popScreen(true);
            return true;
        }
        return false;
    }

    /**
     * Pops every screen above the given one without repainting, then pops the given screen too,
     * with a repaint. If the screen is absent, indexOf() returns the stack size, so only the top
     * is popped.
     */
    public void popUntil(Screen screen) {
        int idx = indexOf(screen);
        for (int i = this.screenStack.size - 1; i > idx; i--) {
            popScreen(false);
        }
        popScreen(true);
    }

    public int indexOf(Screen screen) {
        for (int i = 0; i < this.screenStack.size; i++) {
            if (screenAt(i) == screen) {
                return i;
            }
        }
        return this.screenStack.size;
    }

    /**
     * Walks down while the screen is partial, stopping at index 0. For example, full, partial,
     * partial gives 0. This needs a non-empty stack.
     */
    public int topNonModalIndex() {
        Screen top = currentScreen();
        int i = this.screenStack.size - 1;
        while (top.isPartial() && i > 0) {
            top = (Screen) this.screenStack.get(--i);
        }
        return i;
    }

    public Screen screenAt(int index) {
        return (Screen) this.screenStack.get(index);
    }

    /**
     * Hit-tests from the top, where the top edge counts as inside and the bottom edge does not.
     * The search stops at the first full screen, because nothing below it can be visible.
     */
    public Screen findScreenAt(int y) {
        int i = this.screenStack.size - 1;
        while (i >= 0) {
            Screen screen = screenAt(i);
            if (y < screen.getBottom() && y >= screen.getTop()) {
                return screen;
            }
            if (!screen.isPartial()) {
                return null;
            }
            --i;
        }
        return null;
    }

    public void updateSurface(int mode) {
        // Before the first Surface exists there is nothing to mark dirty.
        if (this.surface != null) {
            updateBuffers(0, 0, this.surface.width, this.surface.height, mode);
        }
    }

    public void resetState() {
        this.pendingId = null;
        this.conflictId = null;
        this.pendingFlags = 0;
        this.requestedAt = null;
    }

    /**
     * Removes the top entry from both stacks and notifies it. With doSwitch, the new top is told
     * it is shown again.
     */
    private void popTop(boolean doSwitch) {
        int size = this.screenStack.size;
        if (size > 0) {
            this.idStack.removeAt(size - 1);
            ((Screen) this.screenStack.removeAt(size - 1)).onRemoved();
            if (doSwitch && size >= 2) {
                screenAt(size - 2).onShown();
            }
        }
    }

    private void pushIfNew(Screen screen, int id) {
        // Uses containsScreen(), so a screen already on the stack is not pushed a second time and
        // its id is not recorded again.
        if (!containsScreen(screen)) {
            Screen previousTop = null;
            if (this.screenStack.size > 0) {
                previousTop = screenAt(this.screenStack.size - 1);
                previousTop.onHidden();
            }
            this.screenStack.add(screen);
            this.idStack.add(id);
            screen.onShown();
        }
    }

    private void notifyScreen(Screen screen) {
        String[] flags = screen.getCommandLabels();
        byte[] params = screen.getCommandKeys();
        this.canvas.setCommands(flags, params);
    }

    /** Shows the frame; types 1 and 2 slide the new frame in, type 3 cross-fades. */
    private void animate(int type, int step) {
        this.surface.swapBuffers();
        System.currentTimeMillis();
        while (true) {
            if (this.fadeSteps == 0) {
                this.surface.swapBuffers();
            } else {
                switch (type) {
                    case 1: {
                        Surface s = this.surface;
                        int offset = this.fadeSteps;
                        if (s.backBuffer != null) {
                            // In a leftward slide, the revealed columns start at width - fadeSteps
                            // - step. With width 240, step 30 and fadeSteps 210, columns 0 to 29
                            // of the back buffer enter at the right edge.
                            int src1 = s.width - offset - step;
                            int dst1 = s.width - step;
                            int src0 = step;
                            int dst0 = 0;
                            for (int r = 0; r < s.height; r++) {
                                System.arraycopy(s.pixels, src0, s.pixels, dst0, s.width - step);
                                src0 += s.width;
                                dst0 += s.width;
                                System.arraycopy(s.backBuffer, src1, s.pixels, dst1, step);
                                src1 += s.width;
                                dst1 += s.width;
                            }
                        }
                        break;
                    }
                    case 2: {
                        Surface s = this.surface;
                        int offset = this.fadeSteps;
                        if (s.backBuffer != null) {
                            // In a rightward slide, the revealed columns start at fadeSteps. With
                            // fadeSteps 210, columns 210 to 239 enter at the left edge.
                            int src1 = offset;
                            int dst1 = 0;
                            int src0 = 0;
                            int dst0 = step;
                            for (int r = 0; r < s.height; r++) {
                                System.arraycopy(s.pixels, src0, s.pixels, dst0, s.width - step);
                                src0 += s.width;
                                dst0 += s.width;
                                System.arraycopy(s.backBuffer, src1, s.pixels, dst1, step);
                                src1 += s.width;
                                dst1 += s.width;
                            }
                        }
                        break;
                    }
                    case 3: {
                        // First darkens the current pixels by 256/(fadeSteps+1) while keeping
                        // their top byte. The blend weight is then recomputed: fadeSteps 3 keeps
                        // 64, fadeSteps 2 gives 256-85-85 = 86, and fadeSteps 1 gives 256-0-128 =
                        // 128.
                        int alpha = 256 / (this.fadeSteps + 1);
                        Surface s = this.surface;
                        int inv = 255 - alpha;
                        int[] buf = s.pixels;
                        int n = s.pixelCount;
                        while (--n >= 0) {
                            int p = buf[n];
                            buf[n] = (((p & 0xFF00FF) * inv >> 8 & 0xFF00FF)
                                    | ((p & 0xFF00) * inv >> 8 & 0xFF00)
                                    | (p & -16777216));
                        }
                        if (this.fadeSteps != 3) {
                            alpha = 256 - 85 * (this.fadeSteps - 1) - alpha;
                        }
                        // Blends the back buffer in with weight alpha+1 out of 256. Red and blue
                        // are handled together in one masked multiply and green in another, and
                        // the result's top byte is forced to all ones.
                        int a = alpha + 1;
                        int b = 256 - a;
                        int[] dst = s.pixels;
                        int[] src = s.backBuffer;
                        if (src != null) {
                            int i = s.pixelCount;
                            while (--i >= 0) {
                                int p = src[i];
                                int q = dst[i];
                                dst[i] = (((p & 0xFF00FF) * a + (q & 0xFF00FF) * b >> 8 & 0xFF00FF)
                                        | ((p & 0xFF00) * a + (q & 0xFF00) * b >> 8 & 0xFF00)
                                        | -16777216);
                            }
                        }
                        break;
                    }
                }
            }
            // Exposes the frame through pixels and pixelOffset before each repaint; pixelOffset
            // carries the surface's pixel count.
            this.pixels = this.surface.pixels;
            this.pixelOffset = this.surface.pixelCount;
            this.canvas.repaintNow();
            if (this.animating) {
                if (this.fadeSteps <= 0) {
                    this.animating = false;
                } else if (type == 3) {
                    this.fadeSteps--;
                } else {
                    this.fadeSteps -= step;
                    if (this.fadeSteps <= 0) {
                        this.fadeSteps = 0;
                    }
                }
            }
            if (!this.animating) {
                return;
            }
        }
    }

    /**
     * Returns true for the ids reserved for built-in screens. These are never parked during a
     * resize and are left out of the submitted layout.
     */
    private static boolean isSystemId(int i) {
        if (i == 0 || i == 98 || i == 99 || i == 100 || i == 102)
            return true;
        return false;
    }

    /**
     * Returns true only when a new Surface was made, which happens when none exists yet or the
     * canvas size changed. The old surface is dropped early if it is too small, and four bytes per
     * pixel are reserved. Unless preserve is set, the new size is passed on to saveState();
     * saveState() itself uses preserve to avoid recursion.
     */
    private boolean resizeSurface(boolean preserve) {
        int height = this.canvas.getHeight();
        int width = this.canvas.getWidth();
        if (this.wasShown && !this.sizeKnown) {
            this.sizeKnown = true;
            this.lastWidth = width;
            this.lastHeight = height;
        }
        if (this.surface != null && this.viewHeight == height && this.viewWidth == width) {
            return false;
        }
        int i = height * width;
        this.viewHeight = height;
        this.viewWidth = width;
        if (this.surface != null && this.surface.pixels.length < i) {
            this.surface = null;
            this.resources.reserveMemory(i << 2);
        }
        this.pixels = null;
        this.pixelOffset = 0;
        this.surface = new Surface(this.viewWidth, this.viewHeight, this.sprites, this.logger, this.surface);
        if (!preserve) {
            saveState(false);
        }
        if (this.fullscreen) {
            this.bufferLimit = i << 2;
            this.bufferLimit += 10000;
        }
        return true;
    }

    /** Rebuilds the screens and submits their state again after the display size changed. */
    public void saveState(boolean forceSave) {
        // Does nothing until a screen has been shown and a reference size is known. Without
        // forceSave, it also waits until the canvas size stops changing.
        boolean emit = false;
        if (this.wasShown && this.sizeKnown) {
            if (forceSave || waitForResize()) {
                resizeSurface(true);
                // Continues only if the size differs from the last submitted one or parked screens
                // are waiting.
                if (this.lastWidth != this.viewWidth || this.lastHeight != this.viewHeight || this.savedScreens != null) {
                    // If the root or waiting screen is on top and nothing is parked, the
                    // submission is held back by setting pendingSwitch. The next non-system screen
                    // then triggers it.
                    if (isAtRoot() && this.savedIds == null) {
                        emit = true;
                    }
                    ObjectList screens;
                    IntList ids;
                    // Without parked screens, the current stack is used, skipping the root screen
                    // and every system screen.
                    if (this.savedScreens == null) {
                        int count = this.idStack.size();
                        screens = new ObjectList(count, (byte) 0);
                        ids = new IntList(count, (byte) 0);
                        for (int i = 0; i < count; i++) {
                            int id = this.idStack.get(i);
                            if (id != this.rootId && !isSystemId(id)) {
                                screens.add(this.screenStack.get(i));
                                ids.add(id);
                            }
                        }
                    } else {
                        screens = this.savedScreens;
                        ids = this.savedIds;
                    }
                    int reqId = -1;
                    int current = currentId();
                    // If the game, info or help screen was on top, it is shown again after the
                    // base commands have been restored.
                    if (current == this.idGame || current == this.idInfo || current == this.idHelp) {
                        reqId = current;
                    }
                    notifyScreen(this.output.getBaseScreen());
                    updateSurface(0);
                    if (reqId != -1) {
                        switchToId(reqId);
                    }
                    this.savedIds = ids;
                    this.savedScreens = screens;
                    if (emit || this.pendingSwitch) {
                        this.pendingSwitch = true;
                    } else {
                        // Message 51 holds the width, the height and the screen count as shorts.
                        // Each screen then adds its int id and a short count of rendered strings
                        // followed by the strings; a null screen writes a count of zero.
                        int count = savedIds.size();
                        ByteStream out = new ByteArrayStream(40);
                        this.output.encode((byte) 51, out);
                        out.writeShort((short) this.viewWidth);
                        out.writeShort((short) this.viewHeight);
                        out.writeShort((short) count);
                        for (int i = 0; i < count; i++) {
                            out.writeInt(this.savedIds.get(i));
                            Screen screen = (Screen) this.savedScreens.get(i);
                            if (screen == null) {
                                out.writeShort((short) 0);
                            } else {
                                ObjectList items = new ObjectList();
                                screen.render(items, null, false);
                                int reqCount = items.size;
                                out.writeShort((short) reqCount);
                                for (int j = 0; j < reqCount; j++) {
                                    out.writeString(ByteArrayStream.nonNull((String) items.get(j)));
                                }
                            }
                        }
                        this.output.outbox().send(out);
                        // Records the submitted size, so a later call with no change and no parked
                        // screens sends nothing.
                        this.lastWidth = this.viewWidth;
                        this.lastHeight = this.viewHeight;
                    }
                }
            }
        }
    }

    /** Waits until the canvas size stays the same between two checks. */
    private boolean waitForResize() {
        // Makes at most seven checks, 150 ms apart, returning true as soon as two readings in a
        // row agree. The first reading is compared with the current view size. An interrupted
        // sleep uses up an attempt without checking.
        int expectedWidth = this.viewWidth;
        int expectedHeight = this.viewHeight;
        for (int i = 0; i < 7; i++) {
            try {
                Thread.sleep(150L);
            } catch (InterruptedException ignored) {
                continue;
            }
            int actualHeight = this.canvas.getHeight();
            int actualWidth = this.canvas.getWidth();
            if (expectedHeight == actualHeight && expectedWidth == actualWidth) {
                return true;
            }
            expectedHeight = actualHeight;
            expectedWidth = actualWidth;
        }
        return false;
    }
}
