import java.awt.Color;
import java.awt.Graphics;

/** A set of animations drawn as placeholder boxes: the art is missing. */
final class Sprite
{
	static final Color[] colors = { new Color(0xe04030), new Color(0x3070e0), new Color(0xe0c030), new Color(0x40b050),
			new Color(0xb050d0), new Color(0xf0f0f0), new Color(0x909090), new Color(0x202020) };

	int palette;
	final int[] frames;
	final int[] widths;
	final int[] heights;
	// Pixels the top half of the box leans right, per animation.
	final int[] shifts;
	int duration = 1;

	Sprite(int anims, int frameCount, int width, int height, int palette)
	{
		// Every animation starts with the same frame count, size and no lean.
		frames = new int[anims];
		widths = new int[anims];
		heights = new int[anims];
		shifts = new int[anims];
		for(int i = 0; i < anims; i++)
		{
			frames[i] = frameCount;
			widths[i] = width;
			heights[i] = height;
		}
		this.palette = palette;
	}

	final int frameCount(int anim)
	{
		return frames[anim];
	}

	/** Steps a frame stays on screen. */
	final int frameDuration(int anim, int frame)
	{
		// The animation and frame are ignored; every frame lasts duration steps.
		return duration;
	}

	/** Draws a box anchored at its bottom centre; flags bit 0 mirrors it. */
	final void draw(Graphics g, int anim, int frame, int x, int y, int flags)
	{
		int w = widths[anim];
		int h = heights[anim];
		int shift = (flags & 1) != 0 ? -shifts[anim] : shifts[anim];
		g.setColor(colors[palette & 7]);
		g.fillRect(x - w / 2, y - h / 2, w, h / 2);
		// The top half is h - h/2 tall, so an odd height still fills the whole box.
		g.fillRect(x - w / 2 + shift, y - h, w, h - h / 2);
		// a dark mark that moves with the frame shows the animation running
		g.setColor(Color.black);
		// The mark steps through the four quarters of the width as the frame advances.
		g.fillRect(x - w / 2 + shift + frame % 4 * w / 4, y - h, Math.max(2, w / 4), 3);
	}

	final void drawFrame(Graphics g, int frame, int x, int y, int flags)
	{
		draw(g, 0, frame, x, y, flags);
	}
}
