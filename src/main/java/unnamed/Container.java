/*
 * Holds an ordered list of child widgets inside a vertically scrolling viewport. It builds them
 * from a byte stream: its own properties first, then children tagged by type, with nested
 * containers read recursively. Each container tracks a lead child, which gets messages, keys and
 * actions first, along with its first and last enabled children and contentSize, the amount by
 * which the children overflow its height. Navigation messages move the lead and call scrollUp or
 * scrollDown. Those climb the parent chain until some container can change its scrollOffset, which
 * then shifts pixel rows on the manager's surface in one jump or in steps from splitSpacing.
 */
package unnamed;

public class Container extends Widget
{
	/**
	 * Single-byte payloads that the root passes back into handleMessage for cases 20 and 21, where
	 * the byte is read with readBoolean as the smooth flag.
	 */
	private static final byte[] ZERO_BYTE = new byte[1];
	private static final byte[] ONE_BYTE = new byte[1];

	static
	{
		ZERO_BYTE[0] = 0;
		ONE_BYTE[0] = 1;
	}

	/**
	 * Upper bound in pixels on how far one scrollPageUp or scrollPageDown call moves scrollOffset,
	 * read as an unsigned short.
	 */
	private int scrollStep = 1;
	/**
	 * Number of animation steps for a smooth scroll; below 2, splitSpacing returns null and the
	 * scroll happens in one jump.
	 */
	private short stepCount = 1;
	/**
	 * Vertical scroll in pixels, subtracted from child positions in toParentY, hit testing and
	 * painting; restoreLayout clamps it to contentSize.
	 */
	int scrollOffset = 0;
	/**
	 * Only bits 4, 8 and 16 are set, copied from the loaded flag byte: bit 8 changes which child
	 * setActive leads with, and bit 16 widens getExtent.
	 */
	private int flags2 = 0;
	/**
	 * Kept in insertion order, which is both the painting order and the order used by sequential
	 * navigation.
	 */
	private final ObjectList children = new ObjectList();
	/**
	 * Child that receives messages, keys, actions and focus; it stays null until an enabled child
	 * is added, and the navigation methods dereference it without a check.
	 */
	private Widget leadComponent = null;
	private Widget firstFocusable = null;
	private Widget lastFocusable = null;
	/**
	 * Largest child bottom minus this container's height; it starts at 0 and is raised only by a
	 * positive overflow.
	 */
	private int contentSize = 0;

	public Container()
	{
	}

	public Container(int width, int height)
	{
		super(0, width, height);
	}

	public void load(ByteStream reader)
    {
		// Properties precede the children in the stream, so the order of these calls has to match
		// it.
		readProperties(reader);
        readChildren(reader);
    }

	public final void addChild(Widget component)
    {
        // Overflow of the new child past this container's height, in 16-bit arithmetic; a child at
        // posY 100 with height 40 in a 120-high container gives 20.
        short extent = (short)(component.posY + (short)component.dimensions - (short)dimensions);

        if(extent > contentSize)
        {
            contentSize = extent;
        }

		if(component.isEnabled())
        {
            // The first enabled child becomes both the first focusable and the lead; each later
            // enabled child only moves lastFocusable.
            if(firstFocusable == null)
            {
                firstFocusable = component;
                leadComponent = component;
            }

            lastFocusable = component;
        }

		component.parent = this;
        children.add(component);
    }

	// Turns the children's relative vertical offsets into absolute positions
	public final void toAbsolutePositions()
	{
		// Each posY is read as a gap after the previous sibling's bottom: gaps 5 and 10 with
		// heights 20 and 30 give absolute tops 5 and 35, and nested containers are converted
		// relative to their own origin.
		int offset = 0;

		for (int i = 0; i < children.size; i++)
		{
			Widget child;
			int y = (child = (Widget)children.get(i)).posY + offset;
			child.posY = (short)y;
			offset = y + (short)child.dimensions;

			if (child instanceof Container)
			{
				((Container)child).toAbsolutePositions();
			}
		}
	}

	// Turns the children's absolute vertical positions back into relative offsets
	public final void toRelativePositions()
	{
		// Exact inverse of toAbsolutePositions: a top of 35 after a sibling ending at 25 turns
		// back into a gap of 10.
		int offset = 0;

		for (int i = 0; i < children.size; i++)
		{
			Widget child;
			short y = (child = (Widget)children.get(i)).posY;
			child.posY = (short)(y - offset);
			offset = y + (short)child.dimensions;

			if (child instanceof Container)
			{
				((Container)child).toRelativePositions();
			}
		}
	}

	public final void tick(int millis)
	{
        int count = children.size;
        
		// Children tick from last to first.
		for (int i = --count; i >= 0; --i)
		{
			((Widget)children.get(i)).tick(millis);
		}
	}

	public final void updateScroll()
    {
        for(int i = 0; i < children.size; i++)
        {
            Object object;
            
			if((object = children.get(i)) instanceof Container)
            {
                ((Container)object).updateScroll();
            }
        }

        // Runs after all nested containers have been corrected; if scrollOffset is 50 but the
        // extent is now 30, it scrolls back by 20, and a zero or negative difference leaves
        // scrollDown's loop unentered.
        scrollDown(scrollOffset - getExtent(), true);
    }

	public final Widget findById(short id)
	{
		Widget found = null;

		// Id 0 never matches, so 0 works as "no id".
		if (id == 0)
		{
			return null;
		}

		if (this.id == id)
		{
			return this;
		}

		// Depth-first search in child order, stopping at the first match.
		for (int i = 0; i < children.size && found == null; i++)
		{
			found = ((Widget)children.get(i)).findById(id);
		}

		return found;
	}

	// Follows the chain of lead components down to the innermost one
	public final Widget getFocusedLeaf()
	{
		Container container;

		// Descends while each lead is itself a container; it ends on a non-container lead or on a
		// container with no lead.
		for (container = this; container.leadComponent instanceof Container; container = (Container)container.leadComponent)
		{
		}

		if (container.leadComponent == null)
		{
			return container;
		}

		return container.leadComponent;
	}

	public final Container getFocusedContainer()
	{
		Widget leaf;

		// For a non-container leaf, the answer is the container that holds it.
		if ((leaf = getFocusedLeaf()) instanceof Container)
		{
			return (Container)leaf;
		}

		return leaf.parent;
	}

	public final void scrollIntoView(Widget component)
    {
        // The obscuring widget is the next sibling whose bottom lies lower, so the scroll can
        // reveal it as well without pushing the target's top out.
        scrollToRegion(component, findNextBelow(component), true);
    }

	public final void scrollIntoViewBack(Widget component)
    {
        scrollToRegionReverse(component, findPrevSibling(component), true);
    }

	public final void propagateFocus(boolean flag)
    {
        super.propagateFocus(flag);

        // Focus follows the lead chain downward, but stops at a hidden lead.
        if(leadComponent != null && !leadComponent.isHidden())
        {
            leadComponent.propagateFocus(flag);
        }
    }

	final Widget getLead()
    {
        return leadComponent;
    }

	public final void render(ObjectList targets, IntList handlers, boolean active)
    {
		int count = children.size;

		for (int i = 0; i < count; i++)
        {
			((Widget)children.get(i)).render(targets, handlers, active);
		}
	}

	protected int toParentX(int x)
    {
        return parent.toParentX(x + posX);
    }

	/**
	 * Adds this container's position, removes its scroll, and hands the result to the parent, so
	 * it must not be called on a container without a parent.
	 */
	protected int toParentY(int y)
    {
        return parent.toParentY(y + posY - scrollOffset);
    }

	ByteStream getHandler()
	{
		return parent.getHandler();
	}

	protected final boolean scrollUp(int am, boolean force)
    {
        Container current = this;
        
        // A container that cannot scroll any further passes the same amount to its parent; a
        // non-positive amount returns true without touching anything, and false means even the
        // root could not move.
        while(am > 0 && !current.scrollPageUp(am, force))
        {
			if (current.parent == null)
			{
				return false;
			}
            current = current.parent;
		}

        return true;
    }

	protected final boolean scrollDown(int am, boolean force)
    {
        Container current = this;
        
        while(am > 0 && !current.scrollPageDown(am, force))
        {
			if (current.parent == null)
			{
				return false;
			}
            current = current.parent;
		}

        return true;
    }

	private void readChildren(ByteStream reader)
    {
        // Each child in the stream is one type byte followed by that child's own load data, so
        // nested containers consume their whole subtree before the next sibling is read.
        int count = reader.readShort();

        for(int i = 0; i < count; i++)
        {
            byte type;
            Widget component = null;

            type = reader.readByte();
			if (type == 1)
            {
                Widget textComponent = new TextBlock();
                textComponent.load(reader);
                component = textComponent;
            }
            else if(type == 3)
            {
				ImageComponent imageComponent = new ImageComponent();
				imageComponent.load(reader);
                component = imageComponent;
            }
            else if(type == 2)
            {
                Container container = new Container();
                container.load(reader);
                component = container;
            }
            else
            {
                // Children read before the bad tag stay added.
                throw new IllegalArgumentException("MContainer:addComponent:Invalid component type:" + type);
            }
            
			addChild(component);
        }
    }

	// Makes each enabled component the lead of its parent, walking up the tree
	static void propagateLead(Widget component)
	{
		// Walks up from the component, and each ancestor takes the child on the path as its lead
		// only if that child is enabled; the field is set directly, without calling setActive.
		Widget current = component;

		for (Container container = component.parent; container != null; container = container.parent)
		{
			if (current.isEnabled())
			{
				container.leadComponent = current;
			}

			current = container;
		}
	}

	final void restoreLayout(ByteStream reader, byte type)
    {
        
		// Type 3 carries fresh properties for this container; other types carry only child
		// updates.
		if(type == 3)
		{
			readProperties(reader);
		}

		int numChildren = reader.readUnsignedShort();

		int idx;
		// Each entry is a child index plus a type byte, which that child's restoreLayout uses in
		// turn.
		for(int i = 0; i < numChildren; i++)
		{
			idx = reader.readUnsignedShort();
			type = reader.readByte();
			((Widget)children.get(idx)).restoreLayout(reader, type);
		}

        contentSize = 0;
		idx = 0;
        firstFocusable = null;

		short extent;

		// Here posY is treated as a gap after the previous child: with container height 100,
		// children (gap 10, height 50) and (gap 5, height 80) give extents -40 and then
		// 60+5+80-100 = 45.
		for(int i = 0; i < children.size; i++)
        {
			Widget child = (Widget)children.get(i);
            
			if((extent = (short)(idx + child.posY + (short)child.dimensions - (short)dimensions)) > contentSize)
            {
                contentSize = extent;
            }

			idx += child.posY + (short)child.dimensions;

			if (child.isEnabled())
            {
                if(firstFocusable == null)
                {
                    firstFocusable = child;
                }

                // The existing lead is kept if set; firstFocusable was reset above, while
                // lastFocusable is updated only by enabled children.
                if(leadComponent == null)
                {
                    leadComponent = child;
                }

                lastFocusable = child;
            }
        }

        // Keeps the viewport inside the recomputed content.
        if(scrollOffset > contentSize)
        {
            scrollOffset = contentSize;
        }
    }

	final short hitTestPart(int x, int y)
	{
		int localX = x - posX;
		// Moves the point into content coordinates, so scrolled children are tested where they are
		// drawn; the width is the high 16 bits of dimensions and the height the low 16, with right
		// and bottom edges exclusive.
		int localY = y - posY + scrollOffset;
		for (int i = 0; i < children.size; i++)
		{
			Widget widget = (Widget)children.get(i);
			if (localX < widget.posX ||
				localY < widget.posY ||
				localX >= widget.posX + (widget.dimensions >> 16) ||
				localY >= widget.posY + (short)widget.dimensions)
			{
				continue;
			}

			short value = widget.hitTestPart(localX, localY);
			// A child that contains the point but returns 0 does not stop the search; later
			// children and finally this widget's own test still run.
			if (value != 0)
			{
				return value;
			}
		}
		return super.hitTestPart(x, y);
    }

	// Returns the deepest enabled component under the given point, or this container if there is none
	final Widget findComponentAt(int x, int y)
	{
		int localX = x - posX;
		int localY = y - posY + scrollOffset;
		for (int i = 0; i < children.size; i++)
		{
			Widget widget = (Widget)children.get(i);
			// Disabled children are transparent to the search; the first enabled child containing
			// the point gets to resolve it further.
			if (!widget.isEnabled() ||
				localX < widget.posX ||
				localY < widget.posY ||
				localX >= widget.posX + (widget.dimensions >> 16) ||
				localY >= widget.posY + (short)widget.dimensions)
			{
				continue;
			}
			return widget.findComponentAt(localX, localY);
		}
		return this;
	}

	private boolean navigateLeadForward(boolean forceSmooth, boolean allowTraverse)
    {
        boolean scrolled = false;
        boolean leadChanged = false;

        // The ternary works out to the same test as in navigateForward: when there is only one
        // focusable child or the lead is already the last one, the parent gets the first chance to
        // move.
        if((lastFocusable == firstFocusable || !leadComponent.equals(lastFocusable) ? lastFocusable == firstFocusable || leadComponent.equals(lastFocusable) : true) && parent != null && parent.navigateLeadForward(forceSmooth, allowTraverse))
        {
            return true;
        }

        Widget current = leadComponent;
        // Wrapping to the top is allowed only when neither this container nor any ancestor has
        // anything left to scroll.
        boolean traversed = allowTraverse && canExpandLead();

        // Skip candidates that are not below the current lead
        Widget nextElement;
		for (nextElement = findNextVisible(current); nextElement != null && nextElement.posY <= current.posY; nextElement = findNextVisible(nextElement))
        {
        }

        // Pick the horizontally nearest candidate of the following row
        Widget target = null;
        while(nextElement != null)
        {
            target = nearerOf(current, nextElement, target);

			// The scan stops at the first candidate lower than the best one so far, so only one
			// row is considered; nearerOf keeps the earlier child on equal horizontal distance.
			if ((nextElement = findNextVisible(nextElement)) == null || nextElement.posY > target.posY)
            {
                break;
            }
        }

        if(target == null && traversed)
		{
            // Wrap: take the first enabled child from the top whose horizontal span overlaps the
            // current lead.
            for(nextElement = firstFocusable; nextElement != current; nextElement = findNextVisible(nextElement))
            {
                if(overlaps(nextElement, current))
                {
                    target = nextElement;
                    break;
                }
            }
        }

        if(target != null)
		{
			// A target whose top lies below the viewport is refused; at the root, handleMessage
			// then falls back to paging.
			if (target.posY - scrollOffset > (short)dimensions)
			{
				return false;
			}

            if(target.posY > leadComponent.posY)
            {
                scrolled = scrollToRegion(target, findNextBelow(target), forceSmooth);
            }

            // Returns true when either the view moved or the lead changed, and scrollToRegion also
            // returns true when no scroll was needed.
            leadChanged = setLeadIfDifferent(target, true);
        }

        return scrolled || leadChanged;
	}

	final boolean navigateForward()
    {
        boolean scrolled = false;
        boolean leadChanged = false;
        
        Widget target = null;

        if((lastFocusable == firstFocusable || leadComponent.equals(lastFocusable)) && parent != null && parent.navigateForward())
        {
            return true;
        }

        // With one or no focusable child there is nothing to move between.
        if(lastFocusable != firstFocusable)
		{
            if(leadComponent.equals(lastFocusable))
            {
                // The last child wraps to the first only when nothing up the chain can still
                // scroll.
                if(canExpandLead())
                {
                    target = firstFocusable;
                }
            }
            else
            {
                target = findNextVisible(leadComponent);

                // The next child starts below the viewport, so the move is refused and a root
                // falls back to row navigation.
                if(target.posY - scrollOffset > (short)dimensions)
                {
                    return false;
                }
            }

            if(target != null)
            {
                // Scrolls so that the target and the enabled child after it come into view before
                // the lead moves.
                scrolled = scrollToRegion(target, findNextVisible(target), true);
                leadChanged = setLeadIfDifferent(target, true);
            }
        }

        return scrolled || leadChanged;
    }

	private boolean navigateBackward()
    {
        boolean scrolled = false;
        boolean leadChanged = false;
        
        Widget target = null;

        if((lastFocusable == firstFocusable || leadComponent.equals(firstFocusable)) && parent != null && parent.navigateBackward())
        {
            return true;
        }

		if (lastFocusable != firstFocusable)
		{
            if(leadComponent.equals(firstFocusable))
            {
                if(canExpandLead())
                {
                    target = lastFocusable;
                }
            }
            else
            {
                target = findPrevVisible(leadComponent);

				// The previous child ends above the viewport, so the move is refused.
				if (target.posY + (short)target.dimensions - scrollOffset < 0)
				{
					return false;
				}
            }

            if(target != null)
            {
                scrolled = scrollToRegionReverse(target, findPrevVisible(target), true);
                leadChanged = setLeadIfDifferent(target, false);
            }
        }

        return scrolled || leadChanged;
    }

	private boolean navigateLeadBackward(boolean forceSmooth, boolean allowTraverse)
    {
        boolean scrolled = false;
        boolean leadChanged = false;

        // Mirror of navigateLeadForward: the parent gets the first chance when this container's
        // lead is already its first focusable child.
        if((lastFocusable == firstFocusable || leadComponent.equals(firstFocusable)) && parent != null && parent.navigateLeadBackward(forceSmooth, allowTraverse))
        {
            return true;
        }

        Widget current = leadComponent;
        boolean traversed = allowTraverse && canExpandLead();

        // Skip candidates that are not above the current lead
        Widget nextElement;
		for (nextElement = findPrevVisible(current); nextElement != null && nextElement.posY >= current.posY; nextElement = findPrevVisible(nextElement))
        {
        }

        // Pick the horizontally nearest candidate of the preceding row
        Widget target = null;
        while(nextElement != null)
        {
            target = nearerOf(current, nextElement, target);

			// Stops once the next candidate lies above the chosen target's row.
			if ((nextElement = findPrevVisible(nextElement)) == null || nextElement.posY < target.posY)
            {
                break;
            }
        }

        if(target == null && traversed)
		{
            // Wrap: scans up from the last focusable child for one that overlaps the lead
            // horizontally.
            for(nextElement = lastFocusable; nextElement != current; nextElement = findPrevVisible(nextElement))
            {
                if(overlaps(nextElement, current))
                {
                    target = nextElement;
                    break;
                }
            }
        }

        if(target != null)
		{
			if (target.posY + (short)target.dimensions - scrollOffset < 0)
			{
				return false;
			}

            if(target.posY < leadComponent.posY)
            {
                scrolled = scrollToRegionReverse(target, findPrevSibling(target), forceSmooth);
            }

            leadChanged = setLeadIfDifferent(target, false);
        }

        return scrolled || leadChanged;
    }

	final void focusChild(Widget child)
	{
		// Selects the ancestors first, recursing upward, so the whole chain down to this container
		// is active before the lead changes; it needs a parent while this container is unselected.
		if (!isSelected())
		{
			parent.focusChild(this);
		}

		if (child.isEnabled())
		{
			replaceLead(child, false);
		}
	}

	public final void paintChildren(Surface g, int offsetX, int offsetY, int[] viewRegion)
    {
        try
        {
            // Absolute origin of this container; children sit below it, shifted up by
            // scrollOffset.
            int translateX = offsetX + posX;
            int translateY = offsetY + posY;

            g.setClip(translateX, translateY, dimensions >> 16, (short)dimensions);
			paint(g, offsetX, offsetY, viewRegion);
			drawAt(g, offsetX, offsetY);

			for (int i = 0; i < children.size; i++)
            {
				Widget widget = (Widget)children.get(i);
                int left = translateX + widget.posX;
                int top = translateY - scrollOffset + widget.posY;
                int right = widget.dimensions >> 16;
				int bottom = (short)widget.dimensions;

				// Children entirely outside the surface's current clip rectangle are skipped.
				if(top < g.clipBottom && left < g.clipRight && top + bottom > g.clipTop && left + right > g.clipLeft)
                {
                    try
                    {
                        // Each child is drawn between save and restore, so its clipping cannot
                        // leak into its siblings, and a child that throws is logged while the rest
                        // still paint.
                        g.save();
						widget.paintChildren(g, translateX, translateY - scrollOffset, viewRegion);
                    }
                    catch(Exception ex)
                    {
                        getLogger().logError((short)53, null, ex);
                    }
                    finally
                    {
                        g.restore();
                    }
                }
            }
        }
        catch(Exception ex)
        {
            getLogger().logError((short)54, null, ex);
        }
	}

	boolean performAction(short id)
	{
		return parent.performAction(id);
    }

	public final void imageArrived(int imageId)
    {
        super.imageArrived(imageId);

        int i = children.size;
        
        while(--i >= 0)
        {
			Widget component = (Widget)children.get(i);

			// Only children whose vertical span meets the window from scrollOffset to scrollOffset
			// plus height are told: with offset 40 and height 100, a child at 130 with height 20
			// qualifies, one at 10 with height 25 does not.
			boolean recurse = (component.posY - scrollOffset < (short)dimensions && component.posY + (short)component.dimensions > scrollOffset);

            if (recurse)
            {
                component.imageArrived(imageId);
			}
        }
    }

	final void setActive(boolean sel, boolean scroll)
	{
		super.setActive(sel, scroll);

		if (leadComponent != null)
		{
			if (sel)
			{
				// Activation not caused by scrolling, with flag 8 clear, leads with the last
				// child; for example, last at 180 with height 40 in a 150-high view moves the
				// offset to 70 so its bottom shows.
				if (!scroll && (flags2 & 8) == 0)
				{
					replaceLead(lastFocusable, scroll);
					short dims = (short)dimensions;
					short lastDims = (short)lastFocusable.dimensions;

					if (lastFocusable.posY + lastDims > scrollOffset + dims)
					{
						scrollOffset = (short)(lastFocusable.posY + lastDims - dims);
					}

					return;
				}

				// Otherwise the first child leads, and the offset is lowered so its top is
				// visible.
				replaceLead(firstFocusable, scroll);
				if (firstFocusable.posY < scrollOffset)
				{
					scrollOffset = firstFocusable.posY;
				}

				return;
			}

			// Deactivation is passed down the lead chain.
			leadComponent.setActive(sel, scroll);
		}
	}

	private boolean setLeadIfDifferent(Widget child, boolean next)
    {
        boolean changed = false;

		if(!leadComponent.equals(child))
        {
            replaceLead(child, next);
            changed = true;
        }

        return changed;
    }

	private boolean canExpandLead()
    {
        // True only when this container and every ancestor have an extent of 0, meaning no level
        // can scroll.
        if(parent == null)
        {
            if(getExtent() == 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if(getExtent() == 0 && parent.canExpandLead())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

	private static boolean overlaps(Widget first, Widget second)
    {
        // The spans overlap when either left edge falls inside the other's width: x 0 width 50
        // against x 40 width 30 gives true.
        if ((first.posX < second.posX || first.posX >= second.posX + (second.dimensions >> 16)) &&
			(second.posX < first.posX || second.posX >= first.posX + (first.dimensions >> 16)))
        {
            return false;
        }

        return true;
    }

	private int getExtent()
    {
        if((flags2 & 16) != 0)
        {
            // With flag 16, the part of this container below getVisibleBottom also counts:
            // contentSize 20 with a bottom 40 below it gives 60, and a negative difference changes
            // nothing.
            int diff = getCanvasY() + (short)dimensions - getVisibleBottom();
            int i = contentSize;
            int j = Math.max(contentSize + diff, i);
            return j;
        }

        return contentSize;
    }

	void drawSegment(int x, int y, int w, int h)
    {
        // Cuts the band to the scrolled window before passing it up: y 30, h 50, offset 20, height
        // 40 becomes rows 10 to 40, forwarded as posY+10 with height 30.
        int vx = Math.max(y - scrollOffset, 0);
        int vy = Math.min(y - scrollOffset + h, (short)dimensions);
        parent.drawSegment(x + posX, posY + vx, w, vy - vx);
    }

	private int[] splitSpacing(int total)
	{
        // Returns step sizes that add up to total.
        if(stepCount < 2)
		{
            return null;
        }

        int shift = 2;
        int maxSteps = stepCount << shift;
        int spacing;
        int count;
        
		// When stepCount steps of 4 pixels would exceed total, steps are 4 pixels each (total 10
		// gives 3 steps); otherwise there are stepCount steps of the rounded-up share.
		if(maxSteps > total)
        {
            spacing = 4;
            count = (total + 3) / 4;
		}
		else
		{
			spacing = (total + (stepCount - 1)) / stepCount;
			count = stepCount;
		}

        int[] lines = new int[count];

        // Fills from the end, so the short remainder lands first: 10 becomes [2,4,4], and 100 over
        // 3 steps becomes [32,34,34].
        for(int i = --count; i >= 0; i--)
        {
			if(total < spacing)
            {
                lines[i] = total;
            }
            else
            {
                lines[i] = spacing;
            }

			total -= spacing;
        }

        return lines;
    }

	private void replaceLead(Widget newComponent, boolean scroll)
    {
        // Skipped only when the same child is already selected; it needs a non-null lead, because
        // the old lead is deactivated before the new one is activated.
        if(newComponent != leadComponent || !leadComponent.isSelected())
        {
            leadComponent.setActive(false, scroll);
            leadComponent = newComponent;
            leadComponent.setActive(true, scroll);
        }
    }

	private void readProperties(ByteStream reader)
    {
		// The base widget data precedes the container fields in the stream.
		super.load(reader);
        scrollStep = reader.readUnsignedShort();
        stepCount = reader.readUnsignedByte();
		byte flag = reader.readByte();

		// Bits are only ever ORed in, so a later reload through restoreLayout cannot clear a bit
		// once set.
		if ((flag & 4) != 0)
		{
			flags2 |= 4;
		}

		if ((flag & 8) != 0)
		{
			flags2 |= 8;
		}

		if ((flag & 16) != 0)
		{
			flags2 |= 16;
		}
    }

	private boolean scrollPageUp(int offset, boolean smooth)
    {
        // Grows the offset by at most scrollStep and never past the extent: offset 10, step 30,
        // extent 25 with a request of 40 moves it by 15.
        int toScroll = Math.min(offset, scrollStep);
        toScroll = (short)Math.min(scrollOffset + toScroll, getExtent());
        int delta = toScroll - scrollOffset;

        if(delta > 0)
        {
            Container container = this;
            int i = container.toParentX(0);
            int scrollY = toScroll;
            
			int[] lines = smooth ? container.splitSpacing(delta) : null;
			// The offset is stored before the coordinate conversion, so toParentY returns this
			// container's on-screen top, which is then clipped to the visible area.
			scrollOffset = scrollY;
			scrollY = container.toParentY(scrollOffset);
			int minBottom = container.getVisibleTop();
			int top = Math.max(scrollY, minBottom);
			ScreenManager display = container.getManager();
			int width = container.dimensions >> 16;
			int height = container.clampHeight(top);
			Screen screen = container.getScreen();

			// Single jump: shifts the visible rows by delta, repaints the screen and shows it.
			if (lines == null)
            {
				display.surface.scrollRows(i, top + delta, width, height - delta, delta);
				display.surface.swapBuffers();

				display.surface.copyRows(i, top + height - delta, width, delta);
                
				screen.paintChildren(display.surface, 0, 0, display.palette);
                display.animateIn();
            }
            else
            {
				int totalSize = delta * width;
				// Reserves the off-screen strip's memory first, 4 bytes per pixel plus a fixed
				// margin.
				display.resources.reserveMemory((totalSize << 2) + 15000);

				Surface temp = new Surface(width, delta, display.sprites, display.logger);
				// Renders just the newly exposed bottom strip once, then each step shifts by its
				// span and copies the next span rows, moving width*span pixels through the strip.
				screen.paintChildren(temp, -i, -top - height + delta, display.palette);

                int y = 0;

				for (int count = 0; count < lines.length; count++)
                {
					int span = lines[count];
                    
					display.surface.scrollRows(i, top + span, width, height - span, span);
					display.surface.swapBuffers();
					display.surface.copyRowsFrom(i, top + height - span, temp.pixels, y, width, span, false);
					y += width * span;
                    display.animateIn();
                }
            }

            return true;
        }

        return false;
    }

	private boolean scrollPageDown(int offset, boolean smooth)
    {
        // The bound lets one call remove any excess beyond contentSize: offset 90, contentSize 20,
        // step 30 gives bound 70, so a request of 100 lowers the offset to 20.
        int bound = Math.max(scrollStep, scrollOffset - contentSize);
        int toScroll = (short)Math.max(scrollOffset - Math.min(offset, bound), 0);
		int delta = scrollOffset - toScroll;

		if (delta > 0)
        {
            Container container = this;
            int scrollY = toScroll;
            int[] lines = smooth ? container.splitSpacing(delta) : null;
            int i = container.toParentX(0);

			container.scrollOffset = scrollY;
			scrollY = container.toParentY(container.scrollOffset);
			int minBottom = container.getVisibleTop();
			scrollY = Math.max(scrollY, minBottom);
			ScreenManager display = container.getManager();
			int width = container.dimensions >> 16;
			int height = container.clampHeight(scrollY);
            Screen screen = container.getScreen();

            if(lines == null)
            {
				display.surface.scrollRowsDown(i, scrollY, width, height - delta, delta);
				display.surface.swapBuffers();
				display.surface.copyRows(i, scrollY, width, delta);
                screen.paintChildren(display.surface, 0, 0, display.palette);
                display.animateIn();
            }
            else
            {
				display.resources.reserveMemory(((delta * width) << 2) + 15000);

				Surface temp = new Surface(width, delta, display.sprites, display.logger);
				// The exposed strip is at the top, so it is copied bottom-up: y starts at the end
				// of the strip and the steps run from the last element backward.
				screen.paintChildren(temp, -i, -scrollY, display.palette);

				int y = width * delta;

                int k = lines.length;
				while (--k >= 0)
                {
					int span = lines[k];
					display.surface.scrollRowsDown(i, scrollY, width, height - span, span);
                    y -= width * span;
					display.surface.swapBuffers();
					display.surface.copyRowsFrom(i, scrollY, temp.pixels, y, width, span, false);
                    display.animateIn();
                }
            }

            return true;
        }

        return false;
    }

	private static Widget nearerOf(Widget reference, Widget candidate, Widget currentBest)
    {
        // Ties in horizontal distance keep the existing best.
        if(currentBest != null && Math.abs(candidate.posX - reference.posX) >= Math.abs(currentBest.posX - reference.posX))
        {
            return currentBest;
        }
        else
        {
            return candidate;
        }
    }

	private Widget findPrevSibling(Widget current)
    {
        // Nearest earlier child whose top is strictly above current's top.
        for(int i = children.indexOf(current) - 1; i >= 0; i--)
        {
            Widget sibling;

			if((sibling = (Widget)children.get(i)).posY < current.posY)
            {
                return sibling;
            }
        }

        return null;
    }

	private Widget findNextBelow(Widget current)
    {
		int i = 0;
        for(i = children.indexOf(current) + 1; i < children.size; i++)
        {
            Widget sibling;

			// Nearest later child whose bottom lies lower than current's bottom.
			if((sibling = (Widget)children.get(i)).posY + (short)sibling.dimensions > current.posY + (short)current.dimensions)
            {
                return sibling;
            }
        }

        return null;
    }

	private Widget findNextVisible(Widget current)
    {
        Widget component = null;

		// A null current yields null; otherwise returns the next enabled child after it in list
		// order.
		if (current != null)
        {
			for (int i = children.indexOf(current) + 1; i < children.size; i++)
            {
				if ((component = (Widget)children.get(i)).isEnabled())
				{
					return component;
				}
			}
		}
        return null;
    }

	private Widget findPrevVisible(Widget current)
    {
        Widget component = null;

		// Same as findNextVisible, searching backward.
		if (current != null)
        {
            for(int i = children.indexOf(current) - 1; i >= 0; i--)
            {
				if ((component = (Widget)children.get(i)).isEnabled())
				{
					return component;
				}
			}
		}
        return null;
    }

	private int clampHeight(int baseY)
    {
        // Height of this container from baseY, cut off at the visible bottom.
        return Math.min(baseY + (short)dimensions, getVisibleBottom()) - baseY;
    }

	private boolean scrollToRegion(Widget visible, Widget obscuring, boolean smooth)
    {
        int needScroll;

        // With no widget after the target, the amount is how far the target's bottom lies past the
        // visible bottom.
        if(obscuring == null)
        {
            int visibleBottom = toParentY(visible.posY + (short)visible.dimensions);
            needScroll = visibleBottom - getVisibleBottom();
        }
        else
        {
            // Otherwise the smaller of how far the following widget overruns the bottom and how
            // far the target's top lies below the visible top, so the target's top never scrolls
            // out of view.
            int cornerY = Math.min(obscuring.getCanvasY() + (short)obscuring.dimensions - getVisibleBottom(), visible.getCanvasY() - getVisibleTop());
            needScroll = cornerY;
        }

		return scrollUp(needScroll, smooth);
    }

	private boolean scrollToRegionReverse(Widget visible, Widget covering, boolean smooth)
    {
        int requiredOffset;

        if(covering == null)
        {
            // Mirror case: how far the target's top lies above the visible top, with the covering
            // widget limiting it so the target's bottom stays visible.
            requiredOffset = getVisibleTop() - toParentY(visible.posY);
		}
		else
		{
			int visibleBottom = visible.getCanvasY() + (short)visible.dimensions;
			int topY = getVisibleTop() - covering.getCanvasY();
			int offset = getVisibleBottom() - visibleBottom;
			requiredOffset = Math.min(topY, offset);
		}

		return scrollDown(requiredOffset, smooth);
    }

	public boolean handleMessage(byte type, byte[] payload)
	{
		boolean handled = false;
		ByteStream reader;
		Widget component;

		// The lead chain and then the base widget get the message first; the switch runs only if
		// both decline.
		if (leadComponent != null)
		{
			handled = leadComponent.handleMessage(type, payload);
		}

		if (!handled)
		{
			handled = super.handleMessage(type, payload);
		}

		if (!handled)
		{
			switch (type)
			{
				// Move the lead to the next focusable child
				case 8:
					// At the root a failed move falls back in turn: sequential, then row, then a
					// smooth page, each going back through handleMessage, so the lead sees each
					// fallback again.
					handled = navigateForward();
					if (!handled && parent == null)
					{
						handled = handleMessage((byte)10, ONE_BYTE);
					}
					break;
				// Move the lead to the previous focusable child
				case 9:
					handled = navigateBackward();
					if (!handled && parent == null)
					{
						handled = handleMessage((byte)11, ONE_BYTE);
					}
					break;
				// Move the lead one row down, wrapping around if possible
				case 10:
					handled = navigateLeadForward(true, true);
					if (!handled && parent == null)
					{
						handled = handleMessage((byte)20, ONE_BYTE);
					}
					break;
				// Move the lead one row up, wrapping around if possible
				case 11:
					handled = navigateLeadBackward(true, true);
					if (!handled && parent == null)
					{
						handled = handleMessage((byte)21, ONE_BYTE);
					}
					break;
				case 15:
					reader = new ByteArrayStream(payload);
					// The payload is a series of 16-bit action ids run in order; a trailing odd
					// byte is ignored.
					while (reader.remaining() >= 2)
					{
						performAction(reader.readShort());
					}
					handled = true;
					break;
				// Page the viewport down
				case 20:
					reader = new ByteArrayStream(payload);
					handled = scrollPageUp(scrollStep, reader.readBoolean());
					break;
				// Page the viewport up
				case 21:
					reader = new ByteArrayStream(payload);
					handled = scrollPageDown(scrollStep, reader.readBoolean());
					break;
				// Update the text and/or frame of a child component
				case 22:
					reader = new ByteArrayStream(payload);
					handled = false;

					byte delta = reader.readByte();
					short componentId = reader.readShort();
					// Bit 0x01 carries a string, applied only to a TextBlock; bit 0x02 carries an
					// int frame index for any widget, and it is read after the string.
					if ((delta & 0x01) == 0x01)
					{
						String labelText = reader.readString();
						component = findById(componentId);

						if (component instanceof TextBlock)
						{
							((TextBlock)component).setText(labelText);
							component.notifyParent();
							handled = true;
						}
					}

					if ((delta & 0x02) == 0x02)
					{
						int value = reader.readInt();
						component = findById(componentId);

						if (component != null)
						{
							component.frameIndex = value;
							component.notifyParent();
							handled = true;
						}
					}
					break;
				// Move the lead one row down without wrapping
				case 23:
					handled = navigateLeadForward(false, false);
					if (!handled && parent == null)
					{
						// Non-wrapping row moves fall back to paging with the ZERO_BYTE payload,
						// so the page jump is not smooth.
						handled = handleMessage((byte)20, ZERO_BYTE);
					}
					break;
				// Move the lead one row up without wrapping
				case 24:
					handled = navigateLeadBackward(false, false);
					if (!handled && parent == null)
					{
						handled = handleMessage((byte)21, ZERO_BYTE);
					}
					break;
				// Forward a message to the component with the given id
				case 26:
					reader = new ByteArrayStream(payload);

					short partId = reader.readShort();

					if ((component = findById(partId)) == null)
					{
						getLogger().logCodeMessage((short)3, (short)121, String.valueOf(partId));
						break;
					}

					// The rest of the payload is one message type byte plus its data for the
					// target widget.
					handled = component.handleMessage(reader.readByte(), reader.toArray());
					break;
				default:
					// A null payload is turned into an empty stream, so the handler never sees
					// null.
					handled = getHandler().handleMessage(type, payload == null ? new ByteArrayStream(0) : new ByteArrayStream(payload));
					break;
			}
		}

		return handled;
	}

	public final void applyChildUpdate(ByteStream reader)
    {
        // The byte picks a direct child by index, and only a container child can append further
        // children from the stream.
        short id = reader.readUnsignedByte();

        if(children.size > id)
        {
            Object child = children.get(id);

            if(child instanceof Container)
            {
                ((Container)child).readChildren(reader);
            }
            else
            {
                getLogger().logCode((short)3, (short)49);
            }
        }
        else
        {
            getLogger().logCodeMessageTime((short)3, (short)50, Integer.toString(id), children.size);
        }

		// Focus is refreshed even when the update was rejected and logged.
		propagateFocus(true);
    }

	public boolean handleAction(int action)
	{
		// Actions go only to the lead; without one they are unhandled.
		if(leadComponent != null)
		{
			return leadComponent.handleAction(action);
		}

		return false;
	}

	public boolean handleSecondaryAction(int action)
	{
		if(leadComponent != null)
		{
			return leadComponent.handleSecondaryAction(action);
		}

		return false;
	}

	public boolean handleKey(int code)
	{
		boolean handled = false;

		if (leadComponent != null)
		{
			handled = leadComponent.handleKey(code);
		}

		if (!handled)
		{
			int key = code;
			Container container = this;
			int count = this.children.size;

			// Only direct TextBlock children are checked, and the first one with a nonzero
			// shortcut equal to the key and a nonzero action wins; its action goes up through
			// performAction.
			for (int i = 0; i < count; i++)
			{
				Widget listener;

				if ((listener = (Widget)container.children.get(i)) instanceof TextBlock)
				{
					TextBlock textComp = (TextBlock)listener;
					Widget component = textComp;
					short keyCode = textComp.shortcutKey;
					short action = component.actionId;

					if (keyCode != 0 && keyCode == key && action != 0)
					{
						return container.performAction(action);
					}
				}
			}
		}

		return handled;
	}
}
