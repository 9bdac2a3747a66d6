package unnamed;

import javax.microedition.lcdui.Canvas;

// The root container of one screen: it ends every parent chain and holds the soft-key commands
public final class Screen extends Container
{
	private final ScreenManager manager;
	public boolean alwaysOnTop = false;
	// 0 normal, 1 translucent overlay, 2 plain
	private int style = 0;
	private String title = null;

	// commands, kept in slot order
	private int commandCount = 0;
	/**
	 * Parallel arrays, one command per index, sorted by slot; they start at 2 entries and double
	 * when full.
	 */
	private byte[] commandSlots = new byte[2];
	private byte[] commandTypes = new byte[2];
	private short[] commandActions = new short[2];
	private byte[][] commandPayloads = new byte[2][];

	// the container under the last pointer press, scrolled by drags
	private Container pressed = null;

	public Screen(int width, int height, ScreenManager manager)
	{
		super(width, height);
		this.manager = manager;
	}

	// Reads style, title and commands, then the layout
	public void load(ByteStream reader)
	{
		// Commands are read before the layout; focus is set only once the children exist.
		setStyle(reader.readByte());
		title = reader.readString();

		int count = reader.readShort();

		for (int i = 0; i < count; i++)
		{
			byte slot = reader.readByte();
			byte type = reader.readByte();
			short actionId = reader.readShort();
			int length = reader.readShort();
			byte[] payload = null;

			if (length > 0)
			{
				payload = new byte[length];
				reader.readBytes(payload);
			}

			addCommand(slot, type, actionId, payload);
		}

		super.load(reader);
		propagateFocus(true);
	}

	public void setStyle(int style)
	{
		this.style = style;
	}

	public boolean isOverlay()
	{
		return style != 2;
	}

	public boolean isOpaque()
	{
		return style != 1;
	}

	// True when the screen does not cover the whole canvas
	public boolean isPartial()
	{
		// The low 16 bits of dimensions serve as the height here.
		return posY > 0 || posY + (short)dimensions < manager.canvas.getHeight();
	}

	public int getTop()
	{
		return posY;
	}

	// The bottom, cut at the top of a partial screen right above this one
	public int getBottom()
	{
		int bottom = posY + (short)dimensions;
		int index = manager.indexOf(this);

		if (index + 1 < manager.screenStack.size)
		{
			Screen above = manager.screenAt(index + 1);

			if (above.isPartial())
			{
				// Clamped to posY so that a screen above reaching higher leaves an empty band,
				// never a negative height.
				bottom = Math.max(posY, Math.min(bottom, above.getTop()));
			}
		}

		return bottom;
	}

	public String getTitle()
	{
		return title;
	}

	void onShown()
	{
		propagateFocus(true);
	}

	void onHidden()
	{
	}

	void onRemoved()
	{
	}

	// The end of the parent chains

	protected Screen getScreen()
	{
		return this;
	}

	protected int toParentX(int x)
	{
		return x + posX;
	}

	protected int toParentY(int y)
	{
		return y + posY - scrollOffset;
	}

	public int getCanvasY()
	{
		return posY;
	}

	protected int getVisibleBottom()
	{
		return getBottom();
	}

	protected int getVisibleTop()
	{
		return getTop();
	}

	void drawSegment(int x, int y, int w, int h)
	{
		// Converts to screen rows and cuts to the screen's height; nothing is drawn when no row is
		// left.
		int top = Math.max(y - scrollOffset, 0);
		int bottom = Math.min(y - scrollOffset + h, (short)dimensions);

		if (bottom - top > 0)
		{
			manager.drawFrame(x + posX, posY + top, w, bottom - top);
		}
	}

	boolean performAction(short id)
	{
		return handleAction(id);
	}

	ByteStream getLogger()
	{
		return manager.logger;
	}

	ByteStream getSpriteReader()
	{
		return manager.resources;
	}

	ByteStream getSurfaceReader()
	{
		return manager.resources;
	}

	ByteStream getGlyphReader()
	{
		return manager.resources;
	}

	ScreenManager getManager()
	{
		return manager;
	}

	ByteStream getHandler()
	{
		return manager.output;
	}

	// Commands

	// Stores a command; a later one for the same slot replaces it
	public void addCommand(int slot, byte type, short actionId, byte[] payload)
	{
		int i = 0;

		// Stops at the first slot not below the new one, keeping slot order.
		while (i < commandCount && commandSlots[i] < slot)
		{
			i++;
		}

		// A slot already present is overwritten in place, so slots stay unique.
		if (i == commandCount || commandSlots[i] != slot)
		{
			if (commandCount == commandSlots.length)
			{
				int size = commandCount * 2;
				byte[] slots = new byte[size];
				byte[] types = new byte[size];
				short[] actions = new short[size];
				byte[][] payloads = new byte[size][];
				System.arraycopy(commandSlots, 0, slots, 0, commandCount);
				System.arraycopy(commandTypes, 0, types, 0, commandCount);
				System.arraycopy(commandActions, 0, actions, 0, commandCount);
				System.arraycopy(commandPayloads, 0, payloads, 0, commandCount);
				commandSlots = slots;
				commandTypes = types;
				commandActions = actions;
				commandPayloads = payloads;
			}

			int tail = commandCount - i;
			System.arraycopy(commandSlots, i, commandSlots, i + 1, tail);
			System.arraycopy(commandTypes, i, commandTypes, i + 1, tail);
			System.arraycopy(commandActions, i, commandActions, i + 1, tail);
			System.arraycopy(commandPayloads, i, commandPayloads, i + 1, tail);
			commandCount++;
		}

		// Stored as a byte but compared as an int, so slots must lie in -128..127 to keep the
		// order.
		commandSlots[i] = (byte)slot;
		commandTypes[i] = type;
		commandActions[i] = actionId;
		commandPayloads[i] = payload;
	}

	// Soft-key labels in slot order
	public String[] getCommandLabels()
	{
		String[] labels = new String[commandCount];

		for (int i = 0; i < commandCount; i++)
		{
			// Any type without its own label shows "OK".
			switch (commandTypes[i])
			{
				case 1:
					labels[i] = "Exit";
					break;
				case 2:
					labels[i] = "Back";
					break;
				case 6:
					labels[i] = "Help";
					break;
				default:
					labels[i] = "OK";
					break;
			}
		}

		return labels;
	}

	public byte[] getCommandKeys()
	{
		byte[] keys = new byte[commandCount];
		System.arraycopy(commandSlots, 0, keys, 0, commandCount);
		return keys;
	}

	// A soft key was pressed
	public void onKeyEvent(int slot)
	{
		for (int i = 0; i < commandCount; i++)
		{
			if (commandSlots[i] == slot)
			{
				runCommand(i);
				return;
			}
		}
	}

	private void runCommand(int index)
	{
		switch (commandTypes[index])
		{
			// exit the program
			case 1:
				manager.output.close();
				break;
			// close this screen
			case 2:
				// Closes the screen only when it is on top; -1 means it is not on the stack.
				int id = getId();

				if (id != -1)
				{
					manager.popIfTop(id);
				}
				break;
			// show the payload's text in an alert
			case 6:
				byte[] payload = commandPayloads[index];

				if (payload != null)
				{
					manager.showAlert(new ByteArrayStream(payload).readString(), null);
				}
				break;
			// 0: send the action to the server
			default:
				sendAction(commandActions[index]);
				break;
		}
	}

	// The id of this screen on the stack, -1 when it is not there
	private int getId()
	{
		int index = manager.indexOf(this);

		if (index < manager.idStack.size())
		{
			return manager.idStack.get(index);
		}

		return -1;
	}

	private boolean sendAction(int action)
	{
		int id = getId();

		if (id == -1)
		{
			return false;
		}

		ByteStream out = new ByteArrayStream();
		// Packet type 2: the screen id, then the action as a short.
		manager.output.encode((byte)2, out);
		out.writeInt(id);
		out.writeShort((short)action);
		manager.output.outbox().send(out);
		return true;
	}

	// Widgets first, then the commands with this id, else the server
	public boolean handleAction(int action)
	{
		if (super.handleAction(action))
		{
			return true;
		}

		boolean handled = false;

		// Every command with this action runs, not only the first.
		for (int i = 0; i < commandCount; i++)
		{
			if (commandActions[i] == action)
			{
				runCommand(i);
				handled = true;
			}
		}

		if (handled)
		{
			return true;
		}

		// Returns false when the screen is not on the stack.
		return sendAction(action);
	}

	// Packet 6: messages, a new layout or a child update
	public void readData(ByteStream reader)
	{
		byte kind = reader.readByte();

		switch (kind)
		{
			case 0:
				// Each message needs its type byte and 2-byte length; fewer trailing bytes are
				// dropped.
				while (reader.remaining() >= 3)
				{
					byte type = reader.readByte();
					byte[] data = new byte[reader.readShort()];
					reader.readBytes(data);
					handleMessage(type, data);
				}
				break;
			case 1:
				// The new layout is read against relative positions, then turned back to absolute
				// ones.
				toRelativePositions();
				restoreLayout(reader, reader.readByte());
				toAbsolutePositions();
				break;
			case 2:
				applyChildUpdate(reader);
				break;
			default:
				manager.logger.logCodeMessageTime((short)2, (short)110, null, kind);
				// An unknown kind is logged and leaves the surface as it was.
				return;
		}

		manager.updateSurface(0);
	}

	// Keys

	public void keyPressed(int key)
	{
		switch (key)
		{
			case Canvas.UP:
				handleMessage((byte)11, null);
				break;
			case Canvas.DOWN:
				handleMessage((byte)10, null);
				break;
			case Canvas.LEFT:
				handleMessage((byte)9, null);
				break;
			case Canvas.RIGHT:
				handleMessage((byte)8, null);
				break;
			case Canvas.FIRE:
				handleMessage((byte)12, null);
				break;
			default:
				handleKey(key);
				break;
		}
	}

	public boolean acceptsRepeat(int key)
	{
		return key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT;
	}

	// Held UP and DOWN move by rows without wrapping; LEFT and RIGHT repeat as pressed
	public void onKeyRepeat(int key)
	{
		if (key == Canvas.UP)
		{
			handleMessage((byte)24, null);
		}
		else if (key == Canvas.DOWN)
		{
			handleMessage((byte)23, null);
		}
		else if (acceptsRepeat(key))
		{
			// LEFT and RIGHT go through keyPressed again, so a held key acts as repeated presses.
			keyPressed(key);
		}
	}

	// Pointer, in canvas coordinates

	// Focuses the widget under the point
	public void pointerPressed(int x, int y)
	{
		Widget widget = findComponentAt(x, y);

		// The screen has no parent, so it never takes focus this way.
		if (widget != this)
		{
			widget.parent.focusChild(widget);
		}

		// Later drags scroll this container, or the one holding the pressed widget.
		pressed = widget instanceof Container ? (Container)widget : widget.parent;
	}

	public void pointerDragged(int dy, int dxTotal, int dyTotal, int times)
	{
		scroll(dy, times);
	}

	// Scrolls the pressed container by amount pixels, times times; amount > 0 moves the content up
	public void scroll(int amount, int times)
	{
		Container target = pressed == null ? this : pressed;

		for (int i = 0; i < times; i++)
		{
			if (amount > 0)
			{
				target.scrollUp(amount, false);
			}
			else if (amount < 0)
			{
				target.scrollDown(-amount, false);
			}
		}
	}

	// A tap selects the focused widget
	public void pointerReleased(int x, int y, boolean dragged)
	{
		// A release that ends a drag does not select.
		if (!dragged)
		{
			handleMessage((byte)12, null);
		}

		pressed = null;
	}
}
