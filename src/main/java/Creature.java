/*
 * Moves a sprite creature around the level in 16.16 fixed point. update runs the handler for the
 * current state (0 wanders, 1 heads back to its spawn point, 2 heads for a target Entity, 4
 * wanders after retreat), then commits nextX/nextY, advances the walk cycle and records the
 * surface underfoot. States 3 (set by board) and 5 (set by startDeath) freeze it. Timers move it
 * between states: wander passes to 1, while goHome and hunt fall back to 0 through reset. Walk and
 * dead strips are loaded once per variant into static arrays that every instance shares and that
 * releaseFrames clears.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Creature extends GameObject
{
	static Random random = new Random();
	
	/**
	 * Width of the current frame in 16.16 fixed point, taken from frameOffsets.
	 */
	int frameWidth;
	int baseDirection;

	int speed;
	/**
	 * Candidate position from advance; update copies it into posX/posY, and turn resets it to the
	 * current position to cancel the step.
	 */
	int nextX; int nextY;
	int direction;
	/**
	 * Step rate for the current speedLevel, which is 209715 at level 0 and 419430 at level 1;
	 * update copies it into speed after moving, so speed lags one update behind.
	 */
	int moveRate;

	
	/**
	 * Pairs of (offset, length) per variant, read as [variant*2] and [variant*2+1]; a -1 entry in
	 * altWalkAtlas or altDeadAtlas marks a variant with no such image.
	 */
	static final int[] walkAtlas =      {15525,369, 15894,376, 16270,399, 16669,427, 17096,279};
	static final int[] altWalkAtlas =   {17375,364, 17739,362, -1,0,       -1,0,       18101,247};
	static final int[] deadAtlas =      {18348,187, 18535,186, 18721,189, 18910,196, 19106,143};
	static final int[] altDeadAtlas =   {19249,193, 19442,187, -1,0,       -1,0,       19629,141};

	/**
	 * One cached strip per variant, shared by all creatures.
	 */
	static final Image[] walkFrames = new Image[walkAtlas.length/2];
	static final Image[] deadFrames = new Image[deadAtlas.length/2];
	
	public Image currentImage;
	
	
	static void releaseFrames()
	{
		for (int i = 0; i < walkFrames.length; i++)
			walkFrames[i] = null;
		for (int i = 0; i < deadFrames.length; i++)
			deadFrames[i] = null;
		shadowImage = null;
	}
	
	
	/**
	 * Per variant, x start of each frame in the strip: index dir*3+step, with one extra entry so
	 * frame width is offsets[i+1]-offsets[i]; for variant 0 frame 4, 31-26 gives 5 pixels.
	 */
	static final int[][] frameOffsets =
	{
		{0, 7, 14, 21, 26, 31, 36, 41, 46, 51, 58, 65, 72},
		{-1, 7, 15, 23, 29, 35, 41, 47, 53, 59, 67, 75, 83},
		{0, 7, 14, 21, 27, 33, 39, 45, 51, 57, 64, 71, 78},
		{0, 7, 14, 21, 26, 31, 36, 41, 46, 51, 58, 65, 72},
		{0, 7, 14, 21, 25, 29, 33, 37, 41, 45, 52, 59, 66}
	};
	
	static final int[] animCycle = {0, 1, 2, 1};
	int animStep = 0;
	int frameIndex = 0;
	
	public static int created = 0;
	public int serial = -1;
	public int variant = 0;
	/**
	 * 0 wander, 1 return home, 2 hunt, 3 aboard, 4 retreat wander, 5 dead; the is* methods read
	 * it.
	 */
	int state = 0;
	/**
	 * Countdown in the same units as update's time argument; each state reads its expiry
	 * differently.
	 */
	int timer = 5000;
	int speedLevel = 0;
	int animTimer = 200 >> speedLevel;

	Entity target = null;

	int homeX; int homeY;

	int destZone;
	boolean horizontalFirst = true;
	/**
	 * Surface code under the creature at the last update; canStep lets it keep walking on that
	 * same surface.
	 */
	int lastTile = -1;

	public Creature(int index, boolean altSprites)
	{
		// Index 0 always gets variant 0; with altSprites set only 0..2 are picked, and the private
		// constructor then maps 2 to 4 because altWalkAtlas and altDeadAtlas have no entries at 2
		// and 3.
		this(index == 0 ? 0 : (altSprites ? Math.abs(random.nextInt() % 3) : (Math.abs(random.nextInt() % (walkAtlas.length >> 1)))), Math.abs(random.nextInt() % 4), altSprites);
	}


	private Creature(int variant, int dir, boolean altSprites)
	{
		if (altSprites)
		{
			this.variant = (variant == 2) ? 4 : variant;
		} else
		{
			this.variant = variant;
		}
		
		serial = created++;
		
		if (shadowImage == null)
			shadowImage = MainCanvas.shadowImage;
		
		if (altSprites)
		{
			// The cache is keyed by variant only, so whichever atlas loads a slot first stays
			// there until releaseFrames, even for creatures built with the other altSprites
			// setting.
			if (walkFrames[this.variant] == null)
			{
				walkFrames[this.variant] = MainCanvas.loadImage(altWalkAtlas[this.variant * 2],
						altWalkAtlas[this.variant * 2 + 1], 2);
			}
			if (deadFrames[this.variant] == null)
			{
				deadFrames[this.variant] = MainCanvas.loadImage(altDeadAtlas[this.variant * 2],
						altDeadAtlas[this.variant * 2 + 1], 2);
			}
		} else
		{
			if (walkFrames[this.variant] == null)
			{
				walkFrames[this.variant] = MainCanvas.loadImage(walkAtlas[this.variant * 2],
						walkAtlas[this.variant * 2 + 1], 2);
			}
			if (deadFrames[this.variant] == null)
			{
				deadFrames[this.variant] = MainCanvas.loadImage(deadAtlas[this.variant * 2],
						deadAtlas[this.variant * 2 + 1], 2);
			}
		}
		currentImage = walkFrames[this.variant];
		
		direction = dir;
		baseDirection = dir;
		
		// frameIndex runs 0..11, so the +1 lookup on the next line stays inside the 13-entry rows.
		frameIndex = baseDirection * 3 + animCycle[animStep];
		frameWidth = (frameOffsets[this.variant][frameIndex + 1] - frameOffsets[this.variant][frameIndex]) << 16;
		
		speedLevel = 0;
		moveRate = 209715 * (speedLevel + 1);
		animTimer = 200 / (speedLevel + 1);
	}
	
	
	protected final void paintFront(Graphics g)
	{
		if (state == 5)
		{
			// Culls once the centre leaves the view by more than 8 pixels; the clip keeps drawing
			// above the HUD strip.
			int drawX = (posX >> 16) - Camera.cameraX;
			if (drawX < -8 || drawX > 136)
				return;
			int drawY = (posY >> 16) - Camera.cameraY;
			if (drawY < -8 || drawY > 140)
				return;
			g.setClip(0, 0, Camera.VIEW_WIDTH, 149 - GameResources.hudBackground.getHeight());
			// Anchor 3 centres both images on the position, with the shadow drawn first so it lies
			// beneath.
			g.drawImage(shadowImage, drawX, drawY, 3);
			g.drawImage(currentImage, drawX, drawY, 3);
		}
	}


	protected final void render(Graphics g)
	{
		if (state == 3)
			return;
		
		// Left edge of a frame centred on posX; only this horizontal test culls.
		int drawX = ((posX - (frameWidth >> 1)) >> 16) - Camera.cameraX;
		
		if (drawX < -8 || drawX > 136)
			return;
		
		int imgH = currentImage.getHeight();
		// Puts the frame's bottom 4 pixels below posY.
		int drawY = (posY >> 16) - Camera.cameraY - imgH +4;
		
		g.setClip(drawX, drawY, frameWidth >> 16, imgH);
		g.clipRect(0, 0, Camera.VIEW_WIDTH, 149 - GameResources.hudBackground.getHeight());
		
		// Shifts the whole strip left by the frame's start so the clip shows just that frame.
		g.drawImage(currentImage, drawX - frameOffsets[variant][frameIndex], drawY, 20);
	}
	
	
	public static void paintPreview(Graphics g, int x, int y, int time)
	{
		if (walkFrames[0] == null)
			return;
		
		Image src = walkFrames[0];
		// Animates direction-0 frames of variant 0; for example, time 650 gives step 3, frame 1
		// and width 14-7=7.
		int step = time / 200 % animCycle.length;
		int frameIndex = animCycle[step];
		
		int imgH = src.getHeight();
		int frameW = frameOffsets[0][frameIndex + 1] - frameOffsets[0][frameIndex];
		int drawX = x - (frameW >> 1);
		int drawY = y - (imgH >> 1);
		
		g.setClip(drawX, drawY, frameW, imgH);
		g.drawImage(src, drawX - frameOffsets[0][frameIndex], drawY, 20);
	}
	private void advance(int dt)
	{
		// Example: speed 209715 with dt 100 gives 20971500>>10 = 20479, about 0.31 pixel.
		int dist = (speed * dt) >> 10;
		switch (direction)
		{
			case 0:
				nextX = posX - dist;
				nextY = posY;
				return;
			case 1:
				nextX = posX;
				nextY = posY - dist;
				return;
			case 2:
				nextX = posX;
				nextY = posY + dist;
				break;
			case 3:
				nextX = posX + dist;
				nextY = posY;
				return; 
		}
	}


	private boolean canStep(int worldX, int worldY, int dir)
	{
		// Probes a point 7 pixels ahead of the position in the direction of travel.
		int px = worldX >> 16;
		int py = worldY >> 16;
		switch (dir)
		{
			case 0:
				px -= 7;
				break;
			case 1:
				py -= 7;
				break;
			case 2:
				py += 7;
				break;
			case 3:
				px += 7;
				break;
		}

		// Staying on the same surface code is allowed even where it is neither sidewalk nor
		// crossing; lastTile starts at -1, so the first probe needs a sidewalk or crossing unless
		// surfaceAt returns -1.
		if (lastTile == Camera.surfaceAt(px, py))
			return true;

		// Directions 1 and 2 are vertical and pass axis 1.
		int axis = (dir == 1 || dir == 2) ? 1 : 0;
		if (!Camera.isSidewalk(px, py) && !Camera.isCrossing(px, py, (byte) axis))
			return false;

		return true;
	}


	final void update(int time)
	{
		// Frozen states skip animation as well as the position commit.
		if (state == 5 || state == 3)
			return;

		switch (state)
		{
			case 0:
				wander(time);
				break;
			case 1:
				goHome(time);
				break;
			case 2:
				hunt(time);
				break;
			case 4:
				idleWander(time);
				break;
		}

		animTimer -= time;
		if (animTimer <= 0)
		{
			// The step lasts 200 at level 0 and 100 at level 1.
			animTimer = 200 / (speedLevel + 1);
			animStep++;
			if (animStep >= animCycle.length)
				animStep = 0;
		}

		posX = nextX;
		posY = nextY;
		speed = moveRate;
		// Keeps the direction chosen this update, so wander starts from it next time.
		baseDirection = direction;

		frameIndex = baseDirection * 3 + animCycle[animStep];
		frameWidth = (frameOffsets[variant][frameIndex + 1] - frameOffsets[variant][frameIndex]) << 16;

		lastTile = Camera.surfaceAt(posX >> 16, posY >> 16);
	}


	private void turn()
	{
		// Serials with bit 2 clear and those with bit 2 set but bit 1 clear both step direction
		// down by one mod 4; only serials with both bits set turn the other way.
		if ((serial & 2) == 0)
		{
			direction = (direction + 3) % 4;
		}
		else if ((serial & 1) == 0)
		{
			if (--direction < 0)
				direction = 3;
		}
		else
		{
			if (++direction >= 4)
				direction = 0;
		}

		// Cancels the pending step, so update leaves the creature where it was this frame.
		nextX = posX;
		nextY = posY;
	}

	private void wander(int time)
	{
		direction = baseDirection;
		advance(time);
		if (!canStep(nextX, nextY, direction))
		{
			turn();
		}

		timer -= time;
		if (timer < 0)
		{
			timer = 10000;
			// idleWander also ends here, so a retreating creature also moves to state 1 when its
			// time runs out.
			state = 1;
			speedLevel = 0;
			moveRate = 209715 * (speedLevel + 1);
		}
	}

	private void goHome(int time)
	{
		timer -= time;
		if (timer < 0)
		{
			reset();
			return;
		}

		// Tolerance of four steps keeps it from oscillating around home; speed 209715 with time 50
		// gives 40960, about 0.6 pixel. The x axis is settled before y, and within tolerance on
		// both axes the direction is unchanged.
		int threshold = (4 * speed * time) >> 10;
		if (homeX - posX > threshold)
		{
			direction = 3;
		}
		else if (posX - homeX > threshold)
		{
			direction = 0;
		}
		else if (homeY - posY > threshold)
		{
			direction = 2;
		}
		else if (posY - homeY > threshold)
		{
			direction = 1;
		}

		advance(time);

		if (!canStep(nextX, nextY, direction))
		{
			turn();
		}
	}


	public final void lockOn(Entity target)
	{
		// Only hunting and retreating creatures ignore a new target.
		if (state == 4 || state == 2)
			return;
		
		this.target = target;

		state = 2;
		timer = 100000;
		speedLevel = 1;
		moveRate = 209715 * (speedLevel + 1);
	}


	public final void retreat(int routePos)
	{
		// GameResources.scatter runs before the state change.
		GameResources.scatter(this, routePos);

		state = 4;
		timer = 10000;
		speedLevel = 1;
		moveRate = 209715 * (speedLevel + 1);
	}


	private void reset()
	{
		target = null;
		
		state = 0;
		// Idle time doubles per variant: variant 1 waits 10000, variant 2 20000; variant 0 waits
		// 320000.
		timer = (variant == 0) ? 320000 : (5000 << variant);
		
		speedLevel = 0;
		moveRate = 209715 * (speedLevel + 1);
	}


	private void hunt(int time)
	{
		timer -= time;
		// Gives up once time runs out or the target's speed leaves 0.
		if (timer < 0 || target.speed != 0)
		{
			reset();
			return;
		}

		// Aims at the midpoint of corners 1 and 2, accepting a band of half the
		// target's mass before boarding.
		int targetX = (target.corners[1][0] + target.corners[2][0]) >> 1;
		int targetY = (target.corners[1][1] + target.corners[2][1]) >> 1;
		int bandWidth = target.mass >> 1;

		// horizontalFirst comes from spawn and sets which axis is closed first.
		if (horizontalFirst)
		{
			if (targetX + bandWidth < posX)
			{
				direction = 0;
			}
			else if (targetX - bandWidth > posX)
			{
				direction = 3;
			}
			else if (targetY + bandWidth < posY)
			{
				direction = 1;
			}
			else if (targetY - bandWidth > posY)
			{
				direction = 2;
			}
			else
			{
				board(target);
			}
		}
		else
		{
			if (targetY + bandWidth < posY)
			{
				direction = 1;
			}
			else if (targetY - bandWidth > posY)
			{
				direction = 2;
			}
			else if (targetX + bandWidth < posX)
			{
				direction = 0;
			}
			else if (targetX - bandWidth > posX)
			{
				direction = 3;
			}
			else
			{
				board(target);
			}
		}

		// Still called after boarding, so update commits this last step before state 3 takes
		// effect.
		advance(time);
	}


	final void board(Entity target)
	{
		state = 3;
		timer = 10000;
		this.target = target;

		// A random start spreads passengers across free slots; when every slot is full the creature
		// still boards and adds coins without taking a slot.
		int start = Math.abs(random.nextInt());
		for (int i = 0; i < this.target.slots.length; i++)
		{
			int index = (start + i) % this.target.slots.length;
			if (this.target.slots[index] != null)
				continue;

			if (this.target.playerId == 0)
			{
				// Screen position of the creature's top-left, stored per slot for the fare label.
				GameResources.fareLabelX[index] = ((posX - (frameWidth >> 1)) >> 16) - Camera.cameraX;
				GameResources.fareLabelY[index] = (posY >> 16) - Camera.cameraY - currentImage.getHeight() + 4;
			}

			this.target.slots[index] = this;
			this.target.occupied++;
			break;
		}

		// Coins are added even when no slot was free.
		this.target.coins += MainCanvas.baseScore;

		if (this.target.playerId == 0)
		{
			// The hint shows only after hintTimer reaches 6000 and then resets it to 0.
			if (MainCanvas.hintsOn && !GameResources.chasing && GameResources.hintTimer >= 6000)
			{
				GameResources.barColor = 16776960;
				MainCanvas.showMessage = true;
				MainCanvas.showPanel = true;
				GameResources.hintTimer = 0;
				MainCanvas.clearOptionLabels();
				// Picks one of four strings, 154 to 157, because the remainder's absolute value is
				// 0..3.
				MainCanvas.setMessage(null, StringLoader.strings[154 + Math.abs(random.nextInt() % 4)]);
			}
			GameResources.fareTotal += MainCanvas.baseScore;
		}
	}

	private void idleWander(int time)
	{
		wander(time);
	}


	public final void turnFrom(Entity car)
	{
		if (state == 5)
			return;
		
		// At most four turns until facing away from car; i = 4 ends the loop early.
		for (int i = 0; i < 4; i++)
		{
			switch (direction)
			{
				case 0:
					if (posX > car.posX)
						turn();
					else i = 4;
					break;
				case 1:
					if (posY > car.posY)
						turn();
					else i = 4;
					break;
				case 2:
					if (posY < car.posY)
						turn();
					else i = 4;
					break;
				case 3:
					if (posX < car.posX)
						turn();
					else i = 4;
					break;
			}
		}

		// Makes wander keep the new heading.
		baseDirection = direction;

		// Retreating creatures keep state 4; others drop any target and wander again.
		if (state != 4)
			reset();
	}

	public final void startDeath()
	{
		currentImage = deadFrames[variant];
		frameIndex = 0;
		// The dead image is one whole frame, so its full width is used and frameIndex is 0.
		frameWidth = currentImage.getWidth() << 16;
		state = 5;
		timer = 10000;
	}


	public final boolean isReturning()
	{
		if (state == 1)
		{
			return true;
		}
		return false;
	}


	public final boolean isIdle()
	{
		if (state == 0)
		{
			return true;
		}
		return false;
	}


	public final boolean isHunting()
	{
		if (state == 2)
		{
			return true;
		}
		return false;
	}


	public final boolean isAboard()
	{
		if (state == 3)
		{
			return true;
		}
		return false;
	}
	
	
	public final void spawn(int atX, int atY, int spawnPoint, boolean horizontal)
	{
		state = 0;
		// A remainder of -4999..4999 gives a first wander time of 1 to 9999.
		timer = 5000 + (random.nextInt() % 5000);
		
		// The spawn point is also home for goHome.
		nextX = atX;
		posX = nextX;
		homeX = nextX;
		nextY = atY;
		posY = nextY;
		homeY = nextY;
		
		speedLevel = 0;
		moveRate = 209715 * (speedLevel + 1);
		
		int ahead = 1 + Math.abs(random.nextInt()) % 3;
		// The destination zone is 1 to 3 entries past the spawn point, wrapping around the level's
		// tile list.
		destZone = GameResources.routeZones[GameResources.level][(spawnPoint + ahead) % GameResources.routeZones[GameResources.level].length];
		horizontalFirst = horizontal;
	}


	static Image shadowImage;
}
