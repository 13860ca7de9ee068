package game;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.trashracer.Mid;

public final class GameCanvas extends Canvas
{
	public MenuDialog currentScene = null;
	public static final String[] carFileNames =
	{
		"trabant.ajo"
	};
	public static byte gameState = 0;
	public static byte menuState = 0;
	public static byte autoAim = 0;
	private int[] barHeights = new int[2];
	private int[] barTargets = new int[2];
	public static int accentColor = 0xFF00FF00;
	
	public static int[][] pixelBuffers = new int[2][];
	public static int[] backBuffer2;
	
	public static Image backgroundImage;
	public static int imageX;
	public static int imageY;
	public static int bufferRows;
	
	public long elapsedTime = 0;
	
	public static long startTime;
	public static int animPhase = 0;
	
	public static int bgColor = 0xFF95ED03; 
	public static int cellWidth = 65;
	public static int centerY = 34;
	public static int baseSpeed = 0X7E;

	public int 	lastLane = -1;
	public int 	bonus2 = 0;
	public int 	cursor = 0;
	public boolean 	drawn = false;
	public static String[] texts;
	public static Image logoImage;
	private int currentLevel;
	public static KeyMap keyMap = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
	public static BitmapFont
		largeFont,
		hudRenderer,
		titleFont,
		largeFont2;
public static Image 
	backgroundImage2,
		animBackground,
		borderImage;
public static Image buttonImage = null;
public static AnimatedSprite spriteSheet=null;
	
	public static AnimatedSprite currentSprite;
	public static int elapsed;
	public static int loadTotal;
	public static boolean loading;
	
	public static byte messageFlags;
	public short[] itemIds;
	public static int levelIndex;
	
	private int cursorSize = 8;
	private int padding = 2;
	/**
	 * Set once when the object is created, giving 8 - 4 = 4; later changes to cursorSize or
	 * padding do not update it.
	 */
	private int innerMargin = cursorSize - (padding << 1);
	private int arrowSize = 12;
	private int cursorX, cursorY, cursorWidth, cursorHeight, scrollStep;
	private int[] itemHeights;
	private int fadeTarget,
			fadeAlpha;
	private short[] groupIds;

	private int scrollMode;
	private int lastSpawnLane = -1;

	private long fadeStart;

	private boolean canScroll,
			centered;
	private int focusIndex, firstVisible, lastVisible, lastTrash = -1;
	
	public static long currentTime;
	public static boolean gameRunning;
	public static ScoreEntry[] entries;
	public static int currentRank;
	
	private void loadState() 
	{
		// Record "sg" holds two ints, levelIndex then lastLane, and saveState must write them in
		// that order.
		final DataInputStream dis = Mid.loadRecord("sg");
		
		try 
		{
			levelIndex = dis.readInt();
			lastLane = dis.readInt();
			cursor = 0;
		} 
		catch (Exception e) 
		{
			levelIndex = 0;
			lastLane = 0;
			cursor = 0;
			saveState();
		}
	}

	private void saveState() 
	{
		try 
		{
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			
				out.writeInt(levelIndex);
				out.writeInt(lastLane);
			
			Mid.saveRecord("sg", bytes);
		
			out.close();
			bytes.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returning in state 2 always goes to menu 8. serviceRepaints makes the repaint finish before
	 * this returns.
	 */
	public final void showNotify() 
	{
		
		if (gameState == 2) 
		{
			changeMenu((byte) 8, (byte) 1);
			setPhase( (byte) 4, currentTime);
		}
		
		repaint();
		serviceRepaints();
	}

	public final void hideNotify() 
	{
		keyMap.reset();
		
		// On hide, state 2 goes to menu 8 only when autoAim is 1.
		if (gameState == 2 && autoAim == 1) 
		{
			changeMenu((byte) 8, (byte) 1);
			setPhase( (byte) 4, currentTime);
		}
	
	}

	public final void paint(Graphics g) {
		paintState(g);
	}

	/**
	 * Order matters: not running beats loading, which beats an open scene, which beats gameState.
	 * Exceptions are only logged, so a bad frame never leaves paint.
	 */
	private void paintState(Graphics g) 
	{

		try {
			if (!gameRunning) 
			{
				g.setColor(0x000000);
				g.fillRect(0, 0, 352, 416);
				return;
			}

			if (loading) 
			{
				paintLoading(g);
				return;
			}

			if (currentScene != null) 
			{
				currentScene.paint(g);
				return;
			}
			
			switch (gameState) 
			{
				case 0:
					paintIntro(g);
					break;
				case 1:
					paintMenu(g);
					break;
				case 2:
					paintScreen(g);
					break;
				case 3:
					paintFinalScore(g);
					break;
				case 4:
					paintResultScreen(g);
					break;
				case 5:
					paintTitleBlink(g);
					break;
				case 6:
					paintDialog(g, currentLevel);
					break;
			}
		} 
		catch (Exception e) 
		{
			System.out.println("Error painting");
			e.printStackTrace();
		}
	}




	private void paintIntro(Graphics g) 
	{
		

		drawn = false;

		g.setColor(0x00000000);
		g.fillRect(0, 0, 352, 416);
		
		switch (animPhase) 
		{
		case 1:
		case 5:
			
			g.drawImage(backgroundImage, imageX, imageY,
					Graphics.LEFT | Graphics.TOP);
			
			// backBuffer2 must hold at least baseSpeed * bufferRows pixels, one row per baseSpeed
			// entries.
			g.drawRGB( backBuffer2, 0, baseSpeed, imageX, imageY, baseSpeed, bufferRows, true);
			break;
		case 2:
			g.drawImage(backgroundImage, imageX, imageY,
					Graphics.LEFT | Graphics.TOP);
			break;

		case 3:
			
			g.drawImage(backgroundImage, imageX, imageY,
					Graphics.LEFT | Graphics.TOP);
			drawPulse(g, 0, currentTime, 0);
			if( currentTime - startTime < 150 )
			{
				// The 70 by 70 buffer is centered on the ring centre; the first shows for 150 ms,
				// then the second for 100 ms.
				g.drawRGB( pixelBuffers[0], 0, 35*2, cellWidth+imageX-35, centerY+imageY-35, 35*2, 35*2, true);
			}
			if( currentTime - startTime > 150L )
			{
				drawPulse( g, 1, currentTime - 150L, -10);
				if( (currentTime-150L) - startTime < 100L )
				{
					g.drawRGB( pixelBuffers[1], 0, 35*2, cellWidth+imageX-35, centerY+imageY-35, 35*2, 35*2, true);
				}
			}
			
			
			break;

		
		case 4:
			g.drawImage(backgroundImage, imageX, imageY,
					Graphics.LEFT | Graphics.TOP);
			break;

		}

		drawn = true;
	}

	
	private void drawPulse( final Graphics g, final int index, final long time, final int addNum )
	{
		// Darkening grows by 320 per 400 ms from startTime, so at 200 ms ring 0 is darkened by
		// 170.
		int a =    (int)((320L) * ( time - startTime) / 400L) + 10 + addNum ;
		g.setColor( adjustBrightness(bgColor, -a) );
		for ( int i = 0; i < 1; ++i )
		{			
			g.drawArc(cellWidth + imageX - (barHeights[index] >> 1) - (1-i), centerY + imageY - (barHeights[index] >> 1) - (1-i), barHeights[index] + ((1-i) << 1), barHeights[index] + ((1-i) << 1), 0, 360);

		}
		
		if( barTargets[index] > 0 )
		{
			a =   (int)((350L) * ( time - startTime - 150L) / 200L) + 50 + addNum ;
			
			g.setColor( adjustBrightness(bgColor, -a) );

			for ( int i = 0; i <  1; ++i )
			{
				g.drawArc(cellWidth + imageX - (barTargets[index] >> 1) - (1-i), centerY + imageY - (barTargets[index] >> 1) - (1-i), barTargets[index] + ((1-i) << 1), barTargets[index] + ((1-i) << 1), 0, 360);
			}
		}
	}
	
	
	 /**
	  * Bits 0 to 7 go in r and bits 16 to 23 in b; the shift fills alpha with sign bits, which
	  * 0xff removes. Each channel is clamped to 0..255: 0xFF95ED03 with -10 gives 0xFF8BE300.
	  */
	 private static int adjustBrightness(int RGBvalue , int brightness_diff){
			int backup=RGBvalue;
			int r=0x000000ff&backup;
			int g=(0x0000ff00&backup)>>8;
			int b=(0x00ff0000&backup)>>16;
			int alpha=(0xff000000&backup)>>24;
			r=r+brightness_diff;
			g=g+brightness_diff;
			b=b+brightness_diff;
			if(r>255){
				r=255;
			}
			if(r<0){
				r=0;
			}
		if(g>255){
			g=255;
		}
		if(g<0){
			g=0;
		}
		if(b>255){
			b=255;
		}
		if(b<0){
			b=0;
		}
			return ((0xff&alpha)<<24)|((0xff&b)<<16)|((0xff&g)<<8)|(0xff&r);
		}
	private void paintMenu(Graphics g) 
	{

		drawFrame(g);
		g.setClip(0, 0, 352, 416);
 		titleFont.setStyle(1);
		if (menuState == 3)
 		{ 
 			titleFont.drawStringInBox(g, Mid.groupTitles[Mid.groupIndex], 0, 0, 352, 40, 3);
		}
 		else if( menuState ==  100  )
 		{
 			titleFont.drawStringInBox(g, texts[27], 0, 0, 352, 40, 3);
 		}
 		else if( menuState ==  101  )
 		{
 			titleFont.drawStringInBox(g, texts[28], 0, 0, 352, 40, 3);
 		}
 		else if( menuState ==  102  )
 		{
 			titleFont.drawStringInBox(g, texts[29], 0, 0, 352, 40, 3);
 		}
 		else 
 		{
			// Any menuState other than 3 and 100 to 102 must be a valid index into texts.
			titleFont.drawStringInBox(g, texts[menuState], 0, 0, 352, 40, 3);
		}
		paintItems(g);
		drawSoftKeys(g, messageFlags);
	}

	public static void drawFrame(final Graphics graphics) 
	{
		graphics.drawImage(backgroundImage2, 0, 0, 20);
		// animBackground shows in alternate 320 ms periods; anchor 20 is TOP|LEFT and 36 is
		// BOTTOM|LEFT.
		if (currentTime/320L%2 == 0) 
		{
			graphics.drawImage(animBackground, 0, 0, 20);
		}
		graphics.drawImage(borderImage, 0, 0, 20);
		graphics.drawImage(borderImage, 0, 416, 36);
		graphics.setColor(255, 255, 255);
		graphics.drawLine(0, borderImage.getHeight(), 352, borderImage
				.getHeight());
		graphics.drawLine(0, 416 - borderImage.getHeight(), 352, 416
				- borderImage.getHeight());
	}

	public static void drawSoftKeys(final Graphics graphics, final int flags) 
	{


		titleFont.setStyle(1);
 


		// Each soft key slot shows one label: on the left 0x01 beats 0x20, on the right 0x02,
		// 0x04, 0x08, 0x10, 0x40 in that order.
		if ((flags & 0x01) == 0x01)
		{
			titleFont.drawString(graphics, texts[50], 2, 416 - 20, 6);
		} else if ((flags & 0x20) == 0x20) 
		{
			titleFont.drawString(graphics, texts[24], 2, 416 - 20, 6);
		}

		if ((flags & 0x02) == 0x02) 
		{
			titleFont.drawString(graphics, texts[51], 350, 416 - 20, 10);
		} 
		else if ((flags & 0x04) == 0x04) 
		{
			titleFont.drawString(graphics, texts[52], 350, 416 - 20, 10);
		} 
		else if ((flags & 0x08) == 0x08) 
		{
			titleFont.drawString(graphics, texts[53], 350, 416 - 20, 10);
		} 
		else if ((flags & 0x10) == 0x10) 
		{
			titleFont.drawString(graphics, texts[17], 350, 416 - 20, 10);
		}
		else if ((flags & 0x40) == 0x40) 
		{
			titleFont.drawString(graphics, texts[25], 350, 416 - 20, 10);
		}

	}

	private void paintLoading(Graphics g) throws Exception 
	{


		g.setColor(0x00);
		g.fillRect(0, 0, 352, 416);
		


		g.setColor(0xff9900);
		g.fillRect(4, 416 - 6, 352 - 8, 4);
		
		g.setColor(0x00);
		g.fillRect(5, 416 - 5, 352 - 10, 2);
		
		
		
		
		g.setColor(0xff9900);
		// Bar width is 342 * elapsed / loadTotal, so 3 of 6 gives 171 px; loadTotal 0 throws, and
		// paintState catches it.
		g.fillRect(5, 416 - 5, ((352 - 10) * elapsed)/ loadTotal, 2);
		

		elapsedTime += elapsedMillis();

		currentSprite.drawAnimation(g, 0, elapsedTime, 176, 208, true);
	}

	private void setupUniformList(int cursorX, int[] cursorDimensions,
			int itemCount, int itemHeight, int scrollStep, boolean gap,
			int dimension, short[] markers) {
		setupRepeatedList(cursorX, cursorDimensions, itemCount, itemHeight,
				scrollStep, gap, dimension, 0, -1, markers);
	}

	private void setupRepeatedList(int cursorX, int[] cursorDimensions,
			int itemCount, int stepSpacing, int scrollStep, boolean gap,
			int dimension, int cursor, int scrollIndex, short[] markers) {
		int[] itemHeights = new int[itemCount];
		for (int i = 0; i < itemHeights.length; i++) {
			itemHeights[i] = stepSpacing;
		}
		configureList(cursorX, cursorDimensions, itemHeights, scrollStep, gap,
				dimension, cursor, scrollIndex, markers);
	}

	private void setupList(int cursorX, int[] cursorDimensions,
			int[] itemHeights, int spacing, boolean centered, int scrollMode,
			short[] groups) {
		configureList(cursorX, cursorDimensions, itemHeights, spacing,
				centered, scrollMode, 0, -1, groups);
	}

	/**
	 * Despite the names, cursorY is the list's clip x, cursorHeight its clip width, cursorWidth
	 * the top y of the viewport, scrollStep its height, fadeTarget the gap between rows, lastTrash
	 * the y of row 0 and fadeAlpha the total content height.
	 */
	private void configureList(int cursorX, int[] cursorDimensions,
			int[] itemHeights, int fadeTarget, boolean gap, int scrollMode,
			int cursor, int scrollIndex, short[] markers) {
		this.cursorX = cursorX;
		cursorY = cursorDimensions[0];
		cursorWidth = cursorDimensions[1] + cursorSize;
		cursorHeight = cursorDimensions[2];
		scrollStep = cursorDimensions[3] - (cursorSize << 1);

		
		this.groupIds = markers;

		if (groupIds != null) {
			cursorWidth += arrowSize;
			scrollStep -= arrowSize << 1;
		}

		this.itemHeights = itemHeights;
		this.fadeTarget = fadeTarget;
		this.scrollMode = scrollMode;
		centered = true;
		if (this.scrollMode == 1) {
			centered = false;
		}

		this.focusIndex = cursor;
		firstVisible = 0;
		lastTrash = scrollIndex;
		canScroll = true;

		// Gaps are counted only between rows, so heights {20,20,20} with gap 4 give 68.
		fadeAlpha = totalHeightUpTo(itemHeights.length - 1, true);

		boolean equalHeights = true;
		// An empty itemHeights array throws here, so every list needs at least one row.
		int firstHeight = itemHeights[0];
		for (int i = 1; i < itemHeights.length && equalHeights; i++) {
			if (firstHeight != itemHeights[i]) {
				equalHeights = false;
			}
		}
		// When all content fits, it is centered and scrolling is turned off; viewport 100 with
		// content 68 puts row 0 at top + 16.
		if (fadeAlpha <= scrollStep) {
			lastTrash = cursorWidth + ((scrollStep - fadeAlpha) >> 1);
			canScroll = false;
		} else {
			// Shrinks the viewport to whole rows and centers it; height 100, rows 20, gap 4 gives
			// 4 rows using 96, a fifth row would need 116, so the gap is dropped to 92 and the top
			// moves down by 4.
			if (gap && equalHeights) {
				int itemsPerPage = scrollStep
						/ (itemHeights[0] + fadeTarget);
				int usedSpace = itemsPerPage
						* (itemHeights[0] + fadeTarget);

				if (usedSpace + itemHeights[0] <= scrollStep) {
					usedSpace += itemHeights[0];
				} else {
					usedSpace -= fadeTarget;
				}
				cursorWidth += (scrollStep - usedSpace) >> 1;
				scrollStep = usedSpace;
			}

			// firstVisible is still 0 here, so this puts row 0 at the viewport top.
			if (lastTrash == -1) {
				lastTrash = cursorWidth
						- totalHeightUpTo(firstVisible - 1, true);
			}
		}

		computeVisibleRange();
	}

	/**
	 * firstVisible is the first row whose bottom passes the viewport top, and stays -1 if none
	 * does; lastVisible is the row before the first one starting at or below the viewport bottom.
	 */
	private void computeVisibleRange() {
		firstVisible = -1;
		lastVisible = itemHeights.length - 1;
		int trash = lastTrash;
		for (int i = 0; i < itemHeights.length; i++) {
			if (firstVisible == -1 && trash + itemHeights[i] > cursorWidth) {
				firstVisible = i;
			}

			if (trash >= cursorWidth + scrollStep) {
				lastVisible = i - 1;
				break;
			}

			trash += itemHeights[i] + fadeTarget;
		}
	}

	/**
	 * Sums rows 0..end, adding the gap after each row but never after the last one, and after row
	 * end only when inclusive; rows {20,30} with gap 4 give 24 for (0,true), 20 for (0,false), 54
	 * for (1,true), and any end below 0 gives 0.
	 */
	private int totalHeightUpTo(int end, boolean inclusive) {
		int total = 0;
		for (int i = 0; i <= end && i < itemHeights.length; i++) {
			total += itemHeights[i];
			if (i < itemHeights.length - 1 && (i < end || inclusive)) {
				total += fadeTarget;
			}
		}
		return total;
	}

	/**
	 * lastSpawnLane -1 means no scroll key is held; mode 0 repeats at most every 400 ms, mode 1 on
	 * every call.
	 */
	private void updateScroll() {
		if (lastSpawnLane == -1) {
			return;
		}

		if (scrollMode == 0 && currentTime - fadeStart > 400L
				|| scrollMode == 1) {
			handleScroll(lastSpawnLane);
		}
	}

	private void handleScroll(int lane) 
	{
		fadeStart = currentTime;
		lastSpawnLane = lane;
		if (scrollMode == 0) 
		{
			if (lastSpawnLane == 0) 
			{
				focusIndex = (focusIndex + 1) % itemHeights.length;
				if (!canScroll) {
					return;
				}
				if (focusIndex != 0
						&& (fadeAlpha <= scrollStep || focusIndex < lastVisible)) {
					if (focusIndex < lastVisible - 1 || lastTrash
							+ totalHeightUpTo(lastVisible, false) <= cursorWidth
							+ scrollStep) {
						return;
					}
				} else {
					lastVisible = focusIndex + 1;
					if (lastVisible > itemHeights.length - 1) {
						lastVisible = itemHeights.length - 1;
					}
				}
				// Aligns the bottom of lastVisible with the viewport bottom, then clamps so the
				// focused row's top is not above the viewport and row 0 is never below its top.
				lastTrash = cursorWidth + scrollStep
						- totalHeightUpTo(lastVisible, false);
				int space = totalHeightUpTo(focusIndex - 1, true);
				if (lastTrash + space < cursorWidth) {
					lastTrash = cursorWidth - space;
				}
				if (lastTrash > cursorWidth) {
					lastTrash = cursorWidth;
				}
			} 
			else if (lastSpawnLane == 1) 
			{
				// Adding the length before % keeps the result non-negative, since Java's % can
				// return negatives; focus 0 of 5 rows becomes 4.
				focusIndex = (focusIndex + itemHeights.length - 1)
						% itemHeights.length;
				if (!canScroll) {
					return;
				}
				// After wrapping to the last row, walk back from the end to find the first row
				// that still fits with the list bottom at the viewport bottom.
				if (focusIndex == itemHeights.length - 1) 
				{
					int space = cursorWidth + scrollStep;
					for (firstVisible = focusIndex; space > cursorWidth
							&& firstVisible >= 0; --firstVisible) 
					{
						space -= itemHeights[firstVisible] + fadeTarget;
					}
				} 
				else if( fadeAlpha > scrollStep && focusIndex <= firstVisible )  
				{
					firstVisible = focusIndex - 1;
					if (firstVisible < 0) {
						firstVisible = 0;
					}
				} 
				else if (focusIndex == firstVisible + 1
						&& lastTrash
								+ totalHeightUpTo(firstVisible - 1, false) < cursorWidth) 
				{
					// focus moved onto the partly hidden row above the view
				} 
				else 
				{
					return;
				}
				lastTrash = cursorWidth - totalHeightUpTo(firstVisible - 1,  true);
				int space = totalHeightUpTo(focusIndex, false);
				
				if (lastTrash + space > cursorWidth + scrollStep) 
				{
					lastTrash = cursorWidth + scrollStep - space;
				}
				// If the list end would sit above the viewport bottom, the list goes back to the
				// viewport top.
				if (lastTrash + fadeAlpha < cursorWidth + scrollStep) 
				{
					lastTrash = cursorWidth;
				}
			}
		} 
		else if (scrollMode == 1) 
		{
			// Lists with cursorX 2 never scroll in mode 1.
			if (cursorX == 2) {
				return;
			}

			if (!canScroll) {
				return;
			}

			// Mode 1 scrolls freely by 16 px, clamped so the content bottom stays at or below the
			// viewport bottom and row 0 at or below its top.
			if (lastSpawnLane == 0) 
			{
				lastTrash += -16;
				if (lastTrash + fadeAlpha < cursorWidth + scrollStep) 
				{
					lastTrash = cursorWidth + scrollStep - fadeAlpha;
				}
			} 
			else if (lastSpawnLane == 1) 
			{
				lastTrash += 16;
				if (lastTrash > cursorWidth) 
				{
					lastTrash = cursorWidth;
				}
			}

		}

		computeVisibleRange();
	}

	private void paintItems(Graphics graphics) 
	{

		int y = lastTrash;
		for (int i = 0; i < firstVisible; i++) 
		{
			y += itemHeights[i] + fadeTarget;
		}

		// The clip is set again for every row because paintIconRow changes it.
		for (int i = firstVisible; i <= lastVisible; i++) 
		{
			graphics.setClip( cursorY,cursorWidth,cursorHeight,scrollStep);
			paintEntry(graphics, i, y, centered ? i == focusIndex : false);
			
			y += itemHeights[i] + fadeTarget;
		}

		graphics.setClip( 0, 0, 352, 416);
		// Menu state 9 always shows both bars, even when nothing is hidden.
		if (firstVisible > 0 || menuState == 9) 
		{
			drawSymmetricBar(graphics, (cursorHeight >> 1) + cursorY, (cursorWidth - cursorSize) + padding, innerMargin, true, -1);
			if (groupIds != null && firstVisible > 0) 
			{
				titleFont.drawString(graphics, texts[groupIds[firstVisible - 1]],
						(cursorHeight >> 1) + cursorY, (cursorWidth - cursorSize)
								- (arrowSize >> 1), 3);
			}
		}
		if (lastVisible < itemHeights.length - 1 || menuState == 9)
		{
			drawSymmetricBar(graphics, (cursorHeight >> 1) + cursorY,
					(cursorWidth + scrollStep) + padding, innerMargin, false, -1);
			if (groupIds != null && lastVisible < groupIds.length - 1) 
			{
				titleFont.drawString(graphics, texts[groupIds[lastVisible + 1]],
						(cursorHeight >> 1) + cursorY, (cursorWidth + scrollStep)
								+ cursorSize + (arrowSize >> 1), 3);
			}
		}

		graphics.setColor(0);
	}

	private void paintEntry(Graphics graphics, int index, int y,
			boolean selected) 
			
	{
		switch (cursorX) 
		{
		case 0:
			paintTextRow(graphics, index, y, selected);
			break;

		case 1:
		case 2:
			paintRankRow(graphics, index, y);
			break;

		case 3:
		case 4:
			paintIconRow(graphics, index, y);
			break;
		}
	}

	private void paintTextRow( Graphics graphics,  final int index,  final int y,  final boolean highlighted)
	{
		if ( highlighted )
		{
			graphics.setColor(0x006f9f);
			graphics.fillRect(0, y + 1, 352, titleFont.lineHeight + 4);
		}
		titleFont.setStyle(0);
		if( menuState == 3 )
		{ 
			
			titleFont.drawString(graphics, Mid.groupItems[ itemIds[index]], 10, y, 20);
		}
		else if( menuState == 8 )
		{
			String string = texts[itemIds[index] ];
			// Item 47 of menu 8 gets the on or off label of Mid.settingEnabled.
			if( itemIds[index] == 47 )
			{
				final String buttonText = (Mid.settingEnabled)? texts[24] : texts[25];
				
				string = texts[itemIds[index]]+ " " + buttonText;
			}
			
			titleFont.drawString(graphics, string, 176, y, 17);
		}
		else
		{
			titleFont.drawString(graphics, texts[ itemIds[index] ], 10, y, 20);
		}
	}
	
	private void paintRankRow(Graphics g, int index, int top) 
	{
		if (cursorX == 2) 
		{
			boolean on = true;

			// The row at bonus2 switches style every 160 ms: times 0 to 159 are off, 160 to 319
			// on.
			if (index == bonus2 && (currentTime /80L >> 1) % 2L == 0L) 
			{
				on = false;
			}
			titleFont.setStyle(on ? 0 : 1);
			titleFont.drawString( g, (index + 1) + ". " + Mid.listNames[index], 176, top, 17 );
		} 
		else 
		{
			// With currentRank above 6, row 5 shows an ellipsis and row 6 shows entries[5].
			if (index == 5 && currentRank > 6) 
			{
				largeFont2.drawString(g, "...", Mid.rankLayout[8], top + Mid.rankLayout[9], 20);
			} else 
			{
				if (index == 6)
					index = 5;
				if (entries[index].rank == currentRank) 
				{
					g.setColor(0x006f9f);
					g.fillRect(0, top, 352, 34);
					
				}

				largeFont2.drawString(g, String.valueOf(entries[index].rank + "."),
						Mid.rankLayout[0], top + Mid.rankLayout[ 1], 24);
				largeFont2.drawString(g, String.valueOf(entries[index].name),
						Mid.rankLayout[2], top + Mid.rankLayout[3], 20);
				largeFont2
						.drawString(g, "(" + entries[index].detail + ")",
								Mid.rankLayout[4], top + Mid.rankLayout[5], 20);
				largeFont2.drawString(g, String.valueOf(entries[index].score),
						Mid.rankLayout[6], top + Mid.rankLayout[7], 24);
			}

			g.setColor(0xffffff);
			g.drawLine(0, top, 352, top);
			// With currentRank above 6, both the ellipsis row and the remapped row draw their
			// bottom line at the height of row 6.
			if (index == 5 && currentRank > 6 )
			{
				index++;
			}
			g.drawLine(0, top + itemHeights[index],
					352, top + itemHeights[index]);
		}
	}

	private void paintIconRow(Graphics g, final int index, final int top)
	{
		// Clips the icon to a 106 px square at x 35 that never starts above the viewport top; the
		// list clip is restored before the text.
		g.setClip(35, Math.max(cursorWidth, top), 106, Math.min(cursorWidth + scrollStep - top, 106 ));
		
		if (cursorX == 3) 
		{
			spriteSheet.drawCell(g, 13, 44, top + (spriteSheet.getCellHeight(13) >> 1), 0, 3);
			spriteSheet.drawCell(g, 2 + index, 44, top + (spriteSheet.getCellHeight(13) >> 1), 0, 3);
			g.setClip(cursorY, cursorWidth, cursorHeight, scrollStep);
			largeFont2.drawStringInBox(g, texts[35 + index], 88, top, 264, itemHeights[index],20);
		} 
		else 
		{
			g.setClip(cursorY, cursorWidth, cursorHeight, scrollStep);
			largeFont2.drawStringInBox( g, texts[35 + index], 176, top, 176, itemHeights[index],20);
		}
	}

}
