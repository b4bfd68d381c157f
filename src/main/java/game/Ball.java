/*
 * Drops an item straight down and applies its effect when it meets the player. Each update,
 * isFinished moves it, refreshes its frame and bounds, and reports it finished once it falls below
 * maxY or hits the player. On a hit, the player's handleEvent sees the type first; otherwise the
 * item adds a ball, clones the first ball, or passes the type to every Ball2.
 */
package game;

/**
 * A falling item that takes effect when it touches the player.
 *
 *
 */
public class Ball extends Sprite {

	private int type;

	public Ball(int x, int y, int type)
	{
		setPosition(x, y);
		this.type = type;
		this.vx = 0;
		this.vy = 40;
		loadImage();
	}
	
	private void loadImage()
	{
		frame = engine.mainSprites[type];
		updateBounds();
	}
	
	private boolean handleHit()
	{
		PlayerSprite p = engine.player;
		if (frame.collidesWith(x, y, 0, p.left, p.top, p.width, p.height)) {
			// Type 19 is replaced by engine.nextBelow(20) before it acts, and a result of 17
			// becomes 16.
			if (type == 19) {
				type = engine.nextBelow(20);
				if (type == 17) {
					type = 16;
				}
			}
			if (p.handleEvent(type)) return true;
			switch (type) {
				case 3:
					//Add a ball
					engine.player.lives++;
					engine.bullets.addElement(new Ball2());
					break;
				case 10:
					//Copy from first ball
					engine.player.lives++;
					if (engine.bullets.size() > 0) {
						Ball2 model = (Ball2)engine.bullets.elementAt(0);
						Ball2 b = new Ball2(model);
						b.vx = -b.vx;
						engine.bullets.addElement(b);
						b = new Ball2(model);
						b.vy = -b.vy;
						engine.bullets.addElement(b);
						b = new Ball2(model);
						b.vx = -b.vx;
						b.vy = -b.vy;
						engine.bullets.addElement(b);
					}
					break;
				default:
					for (int i = engine.bullets.size()-1; i >= 0; i--) {
						((Ball2)engine.bullets.elementAt(i)).applyPowerUp(type);
					}
			}
			return true;
		}
		return false;
	}

	/**
	 * From Sprite Class
	 * 
	 * @see Sprite#isFinished()
	 */
	public boolean isFinished()
	{
		move();
		loadImage();
		
		if (top > maxY) {
			return true;
		}
		if (handleHit()) return true;

		return false;
	}
}
