package unnamed;

// Widget type 3: a background and one image
public class ImageComponent extends Widget
{
	public ImageComponent()
	{
	}

	void paintChildren(Surface surface, int x, int y, int[] palette)
	{
		// The background is painted first, so the image lands on top of it.
		paint(surface, x, y, palette);
		drawAt(surface, x, y);
	}

	// an image has nothing to cycle
	void tick(int millis)
	{
	}
}
