/*
 * Player-controlled paddle sprite, driven once per frame through isFinished. Each frame, timers
 * count down, steer turns held keys into velocity and the base class moves the sprite. Then the
 * shield wave and screen bounds are applied, the bomb and laser hit boxes are updated and the fire
 * key is handled. Positions are kept both as integer pixels and as fixed-point copies scaled by
 * 1000, and the two must stay in step. handleEvent changes the state that draw and the update
 * read, and the explosion countdown itself advances inside draw.
 */
package game;

import java.util.Vector;

/**
 * The player paddle. Its width grows with widthLevel, it handles power-up events and carries the
 * bomb and laser hit areas.
 */
public final class PlayerSprite extends Sprite {
    /**
     * Shield bob offsets in pixels, one entry per 50 time units, so a full cycle (wavePeriod)
     * lasts 400.
     */
    private static final byte[] waveTable = {
        0, -1, -2, -3, -3, -2, -1, 0
    };
    
    private static final int wavePeriod = waveTable.length * 50;
	
	/**
	 * These timers run in timeStep units. Each blink flag toggles only near the end of its effect.
	 */
	public boolean boosted, boostBlink;
	public int boostTimer, score;
	
	/**
	 * pos takes prevX before each move and prevPos keeps the pos before that; the bomb area is
	 * placed from prevPos.
	 */
	public int bombCount, prevPos, pos;
	
	// Various modes/statuses
	private int widthLevel;
	/**
	 * 0 means no weapon; 1 and 2 pick the spell kind and the body and overlay frames.
	 */
	private int weaponType;
	private boolean shielded, reversed;
	public boolean reversedBlink;
	private int reversedTimer;
	
	private boolean frozen;
	private int frozenTimer;

	/**
	 * How long the current horizontal key has been held, capped at 200 for the speed ramp.
	 */
	private int moveTime;
	// used for shield anim
	private boolean flickerPhase;
	/**
	 * turboEnergy counts shield time up to 200, and while it is below that steer adds an upward
	 * push. waveOffset is the fixed-point offset currently added to yFixed.
	 */
	private int wavePhase, turboEnergy;
	private int waveOffset = 0;

	private boolean dead, exploding;
	private int damageTimer, explosionTimer;
	
	public boolean bombing;
	public short bombX, bombY, bombWidth, bombHeight;

	public boolean laserOn, laserBlink;
	public int laserTimer;

	// Size and position of laser
	public short laserX, laserWidth, laserY, laserHeight;
	
	public int lives;

    public void restart() {
        resetState();
        setupSprite();
	}

    public void resetState() {
		moveTime = 0;
		// The paddle starts centred horizontally on the lowest row that clampPosition allows.
		setPosition(maxX / 2, maxY - 12);
		prevPos = this.pos = super.prevX;

		widthLevel = 3;
		weaponType = 0;
		
		boosted = false;

		laserOn = false;

		reversed = false;
		
		frozen = false;
	
		shielded = false;

		dead = false;
		exploding = false;
		
		bombing = false;
	}

	private void setupSprite() {
		// Set body width according to power level
		frame = engine.mainSprites[20];
		
        top = (short) super.y;
		// Width is the 8-pixel body segment plus widthLevel middle segments plus an 8-pixel tail.
		// At level 3 that is 16 + 24 = 40, matching what drawBody draws.
		width = (short) (16 + widthLevel * 8);
		left = (short) (x - (width / 2));
		height = 6;
	}

	private void drawBody(int frameId, DrawQueue surface) {
		// Body
		int px = x - (width / 2);
		// Frames come in triples: frameId is the left end, frameId + 1 the middle drawn widthLevel
		// times and frameId + 2 the right end, each placed 8 pixels apart.
		surface.queue(engine.mainSprites[frameId], px, super.y, 0);

		// Middle
		px += 8;
		for (int i = 0; i < widthLevel; i++) {
			surface.queue(engine.mainSprites[frameId + 1], px, super.y, 0);
			px += 8;
		}

        // Tail
		surface.queue(engine.mainSprites[frameId + 2], px, super.y, 0);
	}
	
	public void draw(DrawQueue surface) {
        if (dead) {
            return;
        }
        
        // The base body uses frame 20 without a weapon and 23 with one. The frozen or
        // blinking-boost body is drawn over it.
        drawBody(weaponType == 0
				? 20
				: 23,
				surface);
		
        if (frozen) {
            drawBody(26, surface);
        } else if (boosted && boostBlink) {
            drawBody(29, surface);
        }
        
		if (laserOn && laserBlink) {
			surface.queue(engine.mainSprites[59], x, super.y, 0);
		}

        if (bombing) {
            surface.queue(engine.mainSprites[60], x, super.y - 20, 0);
        }

		// Draw explosion effect
        if (exploding) {
            // Once 2500 has run out, the sprite becomes dead, bursts three effects and is parked
            // off the field.
            explosionTimer -= timeStep;
			if (explosionTimer <= 0) {
				dead = true;
                spawnEffect();
                spawnEffect();
                spawnEffect();
                // Move the sprite away from the playing field
                setPosition(64, 1000);
            }
            
            // This timer causes power to blink away
            damageTimer -= timeStep;
            // Every 100, checked once per draw, the paddle loses one middle segment and emits an
            // effect.
            if (damageTimer <= 0) {
                damageTimer += 100;
                if (widthLevel > 0) {
                    --widthLevel;
                }
                
                spawnEffect();
            }
		}

        if (weaponType != 0) {
            // Weapon overlay frames are 57 for weaponType 1 and 58 for weaponType 2.
            surface.queue(engine.mainSprites[weaponType + 56], x, super.y, 0);
        }

		if (reversed && reversedBlink) {
			surface.queue(engine.mainSprites[18], x, super.y - 12, 0);
        }
        
        if (shielded) {
            int frameId = flickerPhase
                    ? 32
                    : 33;
            // Switches frame on every draw call, so the flicker follows the draw rate, not time.
            flickerPhase = !flickerPhase;
            surface.queue(engine.mainSprites[frameId], x, super.y, 0);
        }
	}

	public void steer() {
		super.vy = 0;
        super.vx = 0;

		if (frozen || exploding) {
			return;
		}

        // Reversed mode reverses both vertical and horizontal steering.
        int sign = reversed ? -1 : 1;

        if (shielded) {
            // up
            if (engine.isKeyHeld(GameCanvas.UP)) {
                super.vy = -160 * sign;
            // down
            } else if (engine.isKeyHeld(GameCanvas.DOWN)) {
                super.vy = 160 * sign;
            }
            // For the first 200 of shield time the paddle also drifts up by 60, so with no key
            // held vy is -60. The timeStep > 0 check stops a zero step from being counted.
            if (turboEnergy < 200 && timeStep > 0) {
                super.vy -= 60;
                turboEnergy = Math.min(turboEnergy + timeStep, 200);
            }
		}
        
        // left
        if (engine.isKeyHeld(GameCanvas.LEFT)) {
            // Left flips the sign, so reversed mode plus left moves the paddle right.
            sign = -sign;
            moveTime += timeStep;
        // right
		} else if (engine.isKeyHeld(GameCanvas.RIGHT)) {
            moveTime += timeStep;
		} else {
			moveTime = 0;
			return;
		}

		super.vx = 160 * sign;
		
		// Speed ramps linearly over 200 of held time: moveTime 50 gives vx = 160 * 50 / 200 = 40.
		// Past 200, moveTime is capped and the full 160 is kept.
		if (moveTime > 200) {
			moveTime = 200;
		} else {
			super.vx = (super.vx * moveTime) / 200;
		}
	}

	/** Creates an effect near the player */
    private void spawnEffect() {
		// Picks a random point across the paddle width around x, up to 12 below y.
		Pickup.spawnSmall(x + engine.nextBelow(width) - (width >> 1), super.y + engine.nextBelow(12));
    }

	public void fire() {
		// fire key
		if (engine.isKeyPressed(GameCanvas.FIRE) && !dead) {
			Vector sprites = engine.bullets;
            // Only the first stuck ball is released per press, and every sprite in engine.bullets
            // is cast to Ball2.
            for (int i = 0, len = sprites.size(); i < len; i++) {
				Ball2 ball = (Ball2) sprites.elementAt(i);
				if (ball.stuck) {
					ball.stuck = false;
					if (ball.powered) {
						ball.powered = false;
					}
					// Negative vy is upward, as the UP key shows, so a released ball always leaves
					// moving up.
					if (ball.vy > 0) {
						ball.vy = -ball.vy;
					}
					break;
				}
			}

			if (weaponType != 0) {
                int kind;
                if (weaponType == 1) {
                    // Weapon 1 fires spell kind 0; weapon 2 fires kind 1.
                    kind = 0;
                } else {
                    kind = 1;
                }
                
                Spell.spawn(x, super.y, kind);
            }
		}
	}

	public boolean handleEvent(int event) {
		// Returns true when the event was applied. Event 17, which starts the explosion, and any
		// unlisted event return false. Each event except 13, 16, 17 and 18 also adds a life.
		switch (event) {
        case 0:
			++lives;
			if (widthLevel < 12) {
				++widthLevel;
			}
			return true;

		case 4:
			++lives;
			// Bombs are capped at 9, and the engine's combo count goes back to 0.
			bombCount = Math.min(9, bombCount + 1);
			engine.comboCount = 0;
            return true;

        case 5:
			++lives;
			boosted = true;
			boostBlink = true;
			boostTimer = 20000;
			return true;

        case 7:
			++lives;
			// Only a new shield resets the turbo and the wave and vibrates; picking one up while
			// shielded keeps the current state.
			if (!shielded) {
				shielded = true;
				turboEnergy = 0;
				waveOffset = 0;
				wavePhase = 0;
				engine.midlet.vibrate(100, 500);
			}
			return true;

		case 8:
			++lives;
			if (weaponType != 1) {
				weaponType = 1;
				engine.midlet.vibrate(50, 500);
			}
			return true;

		case 9:
			++lives;
			if (weaponType != 2) {
				weaponType = 2;
				engine.midlet.vibrate(50, 500);
			}
			return true;

		case 11:
			++lives;
			laserOn = true;
			laserBlink = true;
			laserTimer = 12000;
			return true;

        case 12:
			++lives;
			bombing = true;
			return true;

        case 13:
			if (widthLevel > 1) {
				--widthLevel;
			}
            return true;

        case 16:
			engine.midlet.vibrate(50, 500);
			frozen = true;
			frozenTimer = 800;
            return true;

        case 17:
            boosted = false;
			// Cause an explosion
			exploding = true;
			explosionTimer = 2500;
			damageTimer = 100;
            spawnEffect();
            spawnEffect();
			engine.midlet.vibrate(100, 500);
			return false;

        case 18:
            reversed = true;
            reversedBlink = true;
			reversedTimer = 10000;
			return true;

        default:
			return false;
        }
	}

    public boolean clampPosition() {
		boolean changed = false;

		// X boundary check
		int min = width / 2;
		// Keeps the whole paddle on screen: with maxX 128 and width 40, x stays between 20 and
		// 108. The fixed-point value is rewritten too, so it matches the clamped pixel position.
		int max = maxX - (width / 2);
		if (x < min) {
			x = min;
			super.xFixed = x * 1000;
			changed = true;
        } else if (x > max) {
			x = max;
            super.xFixed = x * 1000;
			changed = true;
		}

		// Y boundary check
		min = 0;
		max = maxY - 12;
		if (super.y < min) {
            super.y = min;
			yFixed = super.y * 1000;
			changed = true;
        } else if (super.y > max) {
            super.y = max;
			yFixed = super.y * 1000;
			changed = true;
		}

		if (changed) {
			// The bounds depend on x and y, so they are rebuilt after a correction.
			setupSprite();
		}

        return changed;
	}

	private void updateTimers() {
		if (reversed) {
			reversedTimer -= timeStep;
			if (reversedTimer <= 0) {
				reversed = false;
            } else if (reversedTimer <= 3000) {
                // During the last 3000 the icon blinks in steps of 250: at 2800, 2800 % 500 = 300
                // shows it, and at 2600, 2600 % 500 = 100 hides it.
                reversedBlink = reversedTimer % 500 > 250;
            }
		}

		if (frozen) {
			frozenTimer -= timeStep;
			if (frozenTimer <= 0) {
				frozen = false;
			}
		}

		if (boosted) {
			boostTimer -= timeStep;
			if (boostTimer <= 0) {
				boosted = false;
			} else if (boostTimer <= 4000) {
				boostBlink = boostTimer % 500 > 250;
			}
		}
	}

	/** Player position shifts up and down when shield is active */
    public void updateWave() {
		if (!frozen && shielded && super.vy == 0) {
            // Runs only while no vertical key is steering. The old offset is removed before the
            // new one is added, so offsets never pile up; at wavePhase 175, entry 3 raises y by 3
            // pixels (-3000 in fixed point).
            wavePhase = (wavePhase + timeStep) % wavePeriod;
			yFixed -= waveOffset;
            waveOffset = waveTable[wavePhase / 50] * 1000;
			yFixed += waveOffset;
			super.y = yFixed / 1000;
        }
	}

	public boolean isFinished() {
		updateTimers();

		steer();
		prevPos = this.pos;
		this.pos = super.prevX;
		move();

		updateWave();

		setupSprite();

		// Update bomb area
        if (bombing) {
			// The bomb hit box uses frame 60's width and offsets at the previous position, 20
			// above the paddle where draw shows it, and is 8 high.
			frame = engine.mainSprites[60];
			bombWidth = frame.frameWidth;
            bombX = (short) (prevPos + frame.offsetX);
			bombHeight = 8;
            bombY = (short) (prevY + frame.offsetY - 20);
		}

		if (laserOn) {
			laserTimer -= timeStep;
			if (laserTimer <= 0) {
                laserOn = false;
            } else if (laserTimer <= 4000) {
                laserBlink = laserTimer % 500 > 250;
            }
            
            // The laser hit box is 24 wide, centred on x, and spans from 32 to 8 above y. It is
            // still updated in the frame the laser turns off.
            laserX = (short) (x - 12);
            laserWidth = 24;
            laserY = (short) (super.y - 32);
            laserHeight = 24;
	    }

        if (!dead) {
		    // A dead paddle skips clamping so it stays parked off the field.
		    clampPosition();
        }

		fire();

		return false;
	}
}
