import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Indicator extends GameObject
{
	/**
	 * Two shared image slots per tier, loaded once by the first constructor and cleared by
	 * releaseImages; every instance draws from the same arrays.
	 */
	static final Image[] standingImages = new Image[2];
	static final Image[] fallenImages = new Image[2];
	int mode = 0;

	/**
	 * Phase is static, so every Indicator shares one cycle; constructing any instance restarts it
	 * at phase 0.
	 */
	public static int phase = 0;
	/**
	 * Offset per phase, cycling 0,1,2,1; mustStop tests it against 0 and 2, and render shifts the
	 * lower image by (offset+1)*10 pixels.
	 */
	static final int[] phaseOffsets = {0, 1, 2, 1};
	/**
	 * Phase lengths in the same time units tick receives; a full cycle sums to 40000.
	 */
	static final int[] phaseDurations = {15000, 5000, 15000, 5000};
	
	static int timeLeft = 0;
	
	
	static void releaseImages()
	{
		for (int i = 0; i < standingImages.length; i++)
		{
			standingImages[i] = null;
		}
		for (int i = 0; i < fallenImages.length; i++)
		{
			fallenImages[i] = null;
		}
	}


	boolean knockedDown = false;
	boolean ready = false;


	public Indicator(int x, int y, int type)
	{
		if (standingImages[0] == null)
			standingImages[0] = MainCanvas.loadImage(6050, 262, 2);
		if (standingImages[1] == null)
			standingImages[1] = MainCanvas.loadImage(6312, 195, 2);
		if (fallenImages[0] == null)
			fallenImages[0] = MainCanvas.loadImage(6507, 221, 2);
		if (fallenImages[1] == null)
			fallenImages[1] = MainCanvas.loadImage(6728, 187, 2);
		mode = type;
		posX = x; posY = y;
		phase = 0;
		knockedDown = false;
		// Restarts the shared countdown together with the phase so the first phase runs its full
		// 15000.
		timeLeft = phaseDurations[phase];
		ready = true;

		for (int i = 0; i < GameResources.routeZones[GameResources.level].length; i++)
		{
			int zone = GameResources.routeZones[GameResources.level][i];
			int zoneW = Math.abs(GameResources.zoneRects[zone * 6 + 4]);
			int zoneH = Math.abs(GameResources.zoneRects[zone * 6 + 5]);
			
			if (ready)
				break;
		}
	}


	/**
	 * Only one phase advances per call, and leftover overshoot is dropped: timeLeft 100 with time
	 * 300 goes to the next phase at its full duration, not 300-100 short.
	 */
	public static void tick(int time)
	{
		timeLeft -= time;
		if (timeLeft <= 0)
		{
			phase++;
			if (phase >= phaseOffsets.length)
				phase = 0;
			timeLeft = phaseDurations[phase];
		}
	}
	
	
	protected final void paintFront(Graphics g)
	{
		if (!knockedDown)
			return;
		
		if (mode == 0)
		{
			int imgW = fallenImages[0].getWidth();
			int imgH = fallenImages[0].getHeight();

			int drawX = (posX >> 16) - Camera.cameraX -6;
			int drawY = (posY >> 16) - Camera.cameraY +6 -imgH;

			g.setClip(drawX -imgW/2, drawY -imgH/2, imgW, imgH);
			// Also limits drawing to the 128-wide play area above the ground strip.
			g.clipRect(0, 0, Camera.VIEW_WIDTH, 149 - GameResources.hudBackground.getHeight());
			
			g.drawImage(fallenImages[0], drawX, drawY, 3);
		}
		else
		{
			if (ready)
			{
				int imgW = fallenImages[1].getWidth();
				int imgH = fallenImages[1].getHeight();
				
				int drawX = (posX >> 16) - Camera.cameraX -4;
				int drawY = (posY >> 16) - Camera.cameraY +6;
				
				g.setClip(drawX -imgW/2, drawY -imgH*3/2, imgW, imgH);
				g.clipRect(0, 0, Camera.VIEW_WIDTH, 149 - GameResources.hudBackground.getHeight());
				
				g.drawImage(fallenImages[1], drawX, drawY -imgH, 3);
			}
		}
	}


	protected final void render(Graphics g)
	{
		if (knockedDown)
			return;
		
		if (mode == 0)
		{
			int imgW = standingImages[0].getWidth();
			int imgH = standingImages[0].getHeight();

			int drawX = (posX >> 16) - Camera.cameraX -4;
			int drawY = (posY >> 16) - Camera.cameraY +6 -11;

			g.setClip(drawX, drawY, standingImages[0].getWidth(), 11);
			g.clipRect(0, 0, Camera.VIEW_WIDTH, 149 - GameResources.hudBackground.getHeight());
			
			// The first pass shows the 11-pixel strip below drawY; the image is anchored by its
			// bottom at the strip's bottom edge, so the clip exposes the image's bottom rows.
			g.drawImage(standingImages[0], drawX, drawY +11, 4 | 32);
			
			g.setClip(drawX, drawY -10, standingImages[0].getWidth(), 10);
			g.clipRect(0, 0, Camera.VIEW_WIDTH, 149 - GameResources.hudBackground.getHeight());
			
			// Phase offset 0,1,2 lifts the image by 10, 20 or 30 pixels inside a 10-pixel window,
			// so each phase shows a different 10-pixel band.
			g.drawImage(standingImages[0], drawX, drawY -(phaseOffsets[phase] +1)*10, 20);
		}
		else
		{
			if (ready)
			{
				int imgW = fallenImages[1].getWidth();
				int imgH = fallenImages[1].getHeight();
				
				int drawX = (posX >> 16) - Camera.cameraX -4;
				int drawY = (posY >> 16) - Camera.cameraY +6;
				
				g.setClip(drawX, drawY -standingImages[1].getHeight(), standingImages[1].getWidth(), standingImages[1].getHeight());
				g.clipRect(0, 0, Camera.VIEW_WIDTH, 149 - GameResources.hudBackground.getHeight());
				
				g.drawImage(standingImages[1], drawX, drawY -standingImages[1].getHeight(), 20);
			}
		}
	}
	
	
	public final void activate()
	{
		knockedDown = true;
		// Removed from the object list once knocked down: render then draws nothing, and
		// paintFront, which GameResources calls directly, draws the fallen image.
		GameObject.remove(this);
	}
	
	
	/**
	 * True while a car heading dir must stop: directions 0 and 2 may go only at offset 2,
	 * directions 1 and 3 only at offset 0; any other dir returns false.
	 */
	public static boolean mustStop(int dir)
	{
		boolean res = false;
		
		switch (dir)
		{
		case 0:
		case 2:
			res = phaseOffsets[phase] != 2;
			break;
			
		case 1:
		case 3:
			res = phaseOffsets[phase] != 0;
			break;
		}
		
		return res;
	}
}
