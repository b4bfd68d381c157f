package game;

import java.util.Vector;

/**
 * 
 * Base class to control a sprite.
 *
 */
public abstract class Sprite {
	public static GameScreen engine;

	public static int maxX;
	public static int maxY;
	
	//Elapsed time since the last update
	public static int timeStep;
	
	public int x;
	public int y;
	public int prevX;
	public int prevY;
	public int xFixed;
	public int prevXFixed;
	public int yFixed;
	public int prevYFixed;
	public int vx;
	public int movedVx;
	public int vy;
	public int movedVy;

	// Bounding box values
	public short left;
	public short top;
	public short width;
	public short height;

	public SpriteFrame frame;
	public short frameIndex;
	public int frameCount;
	public short frameDelay;
	public int frameTime;
	
	/**
	 * Updates the sprite.
	 * 
	 * @return true if the sprite no longer has to be displayed.
	 */
	public abstract boolean isFinished();
	
	public void setPosition(int x, int y)
	{
		this.x = x;
		this.prevX = x;
		this.y = y;
		this.prevY = y;
		// Positions are also stored in fixed point with 1000 units per pixel. Resetting prev* here
		// makes the first move start without a jump.
		this.prevXFixed = this.xFixed = x*1000;
		this.prevYFixed = this.yFixed = y*1000;
	}

	public void updateBounds()
	{
		left = (short)(x + frame.hitOffsetX + frame.offsetX);
		top = (short)(y + frame.hitOffsetY + frame.offsetY);
		width = frame.hitWidth;
		height = frame.hitHeight;
	}
	
	public void move() 
	{
		//Simulate physics
		prevXFixed = xFixed;
		prevYFixed = yFixed;
		// Velocity is in thousandths of a pixel per time unit. For example, vx=40 with timeStep=50
		// adds 2000, which moves the sprite 2 pixels.
		xFixed += vx*timeStep;
		yFixed += vy*timeStep;

		//Update integer values
		prevX = x;
		prevY = y;
		// Integer division truncates toward zero, so negative fixed positions round up toward 0.
		x = xFixed / 1000;
		y = yFixed / 1000;
	}
	
	/**
	 * Check if it has collided with the borders.
	 * 
	 * @return true if it's colliding with the bounding box and false otherwise.
	 */
	public boolean bounceOffBounds(boolean bounce)
	{
		boolean touchingBounds = false;
		
		// Position is restored and velocity flipped only when moving outward. A sprite already
		// moving back in is left alone so it cannot stick to the edge.
		if (left < 0) {
			touchingBounds = true;
			if (vx < 0) {
				xFixed = prevXFixed;
				x = prevX;
				if (bounce) vx = -vx;
			}
		} else if (left+width-1 > maxX) {
			touchingBounds = true;
			if (vx > 0) {
				xFixed = prevXFixed;
				x = prevX;
				if (bounce) vx = -vx;
			}
		}

		if (top < 0) {
			touchingBounds = true;
			if (vy < 0) {
				yFixed = prevYFixed;
				y = prevY;
				if (bounce) vy = -vy;
			}
		} else if (top+height-1 > maxY) {
			touchingBounds = true;
			if (vy > 0) {
				yFixed = prevYFixed;
				y = prevY;
				if (bounce) vy = -vy;
			}
		}

		return touchingBounds;
	}
	
	public boolean advanceFrame()
	{
		frameTime += timeStep;
		if (frameTime > frameDelay) {
			// Subtracting the delay keeps any leftover time for the next frame. The strict > means
			// a frame lasts a little longer than frameDelay.
			frameTime -= frameDelay;
			// Returns true only on the step where the animation wraps back to frame 0.
			if (++frameIndex >= frameCount) {
				frameIndex = 0;
				return true;
			}
		}
		return false;
	}
	
	public void draw(DrawQueue g)
	{
		g.queue(frame, x, y, 0);
	}

	/**
	 * Queues every sprite for drawing.
	 */
	public static void drawAll(DrawQueue g, Vector store)
	{
		// Drawing runs in reverse order, so earlier elements are queued last.
		for (int i = store.size()-1; i >= 0; i--) {
			((Sprite)store.elementAt(i)).draw(g);
		}
	}

	/**
	 * Updates every sprite and removes the finished ones.
	 */
	public static void updateAll(Vector sprites)
	{
		// The loop runs backwards so that removing element i does not shift elements not yet
		// visited. isFinished also advances each sprite.
		for (int i = sprites.size()-1; i >= 0; i--) {
			if (((Sprite)sprites.elementAt(i)).isFinished()) {
				sprites.removeElementAt(i);
			}
		}
	}
}
