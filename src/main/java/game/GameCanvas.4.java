package game;
import javax.microedition.lcdui.Canvas;

import game.playw.trashracer.Mid;

public final class GameCanvas extends Canvas {
	public static byte gameState=0;
	public static byte menuState=0;

	public static int[][] pixelBuffers = new int[2][];
	public static int[] backBuffer2;
	public static int cellWidth=65;
	
	public int hudTicks=0;
	public static AnimatedSprite[] carSprites=null;
	
	public static short[] cellIndex; // ордер ячейкек полей
	public static byte[][] cellData;
	public static int levelIndex = 0;
	public int bonus2=0;
	public int distance2=0;
	public static int count=0;
	public static int lastX;
	public static int lastIndex;
	public static int[] carPositions;
	public static int lastPickup;
	public static int[] enemies;
	public static int frameCounter=0;
	public static int hitCount=0;
	// per car: x, y (16.16) and flags: bits 0-2 direction, 3-5 turn steps, 6 turn sign,
	// 8-9 sprite variant, 16-23 last waypoint
	public static int[] enemyData;
	public static int distance = 0;
	public static int checkpointIndex=0;
	public static int[] checkpointPos ;
	
	public static final int[] checkpointCounts;
	public static int collisionCooldown=0;
	
	public static int scrollY;
	public static int bonus=0;
	public static int penalty=0;
	public static int fuel;
	public static int spawnTimer;
	public static int coins;
	
	
	public boolean[] keyHeld = { false, false, false, false};
	public static int speedShift;
	
	private void updatePlayerCell(){
		int px = Game.instance().positions[0] >> 16;
		int py = Game.instance().positions[1] >> 16;
		// Cell slot as row*6+column in the 6x11 grid of 512-px cells, wrapping past the edges.
		int currentCell = (py / 512 % 11) * 6 + (px / 512 % 6);
		// Culling and spawning run only when the player enters another cell.
		if (currentCell != lastPickup){
			lastPickup = currentCell;
			dropDistantActors(currentCell);
		}
		moveObstacles();
		updateSpawnTimer();
	}
	private void dropDistantActors(int cell){
		int i = 0;
		while (i < 15 && enemyData != null){
			if (enemyData[i * 3 + 2] != -1){
				int x = enemyData[i * 3] >> 16;
				int y = enemyData[i * 3 + 1] >> 16;
				int distCell = (y / 512 % 11 * 6) + (x / 512 % 6);
				// Actors more than one cell away on either axis are freed with -1 and their count
				// drops, clamped at 0.
				if (abs(distCell % 6 - cell % 6) > 1 || abs(distCell / 6 - cell / 6) > 1){
					enemyData[i * 3 + 2] = -1;
					hitCount = Math.max(0, hitCount - 1);
				}
			}
			i++;
		}
		i = 0;
		while (i < 15 && enemies != null){
			if (enemies[i * 3 + 2] != -1){
				int x = enemies[i * 3] >> 16;
				int y = enemies[i * 3 + 1] >> 16;
				int distCell = (y / 512 % 11 * 6) + (x / 512 % 6);
				if (abs(distCell % 6 - cell % 6) > 1 || abs(distCell / 6 - cell / 6) > 1){
					enemies[i * 3 + 2] = -1;
					frameCounter = Math.max(0, frameCounter - 1);
				}
			}
			i++;
		}
		spawnActors();
	}
	private static void spawnActors() {
		int cellX = lastPickup % 6;
		int cellY = lastPickup / 6;
		boolean cellEmpty = true;
		boolean exitEmpty = true;
		for (int dx = -1; dx <= 1; dx++){
            for (int dy = -1; dy <= 1; dy++){
				int nx = cellX + dx;
				int ny = cellY + dy;
				// Only the eight neighbours inside the 6x11 grid; the player's own cell is never
				// populated.
				if (nx >= 0 && nx < 6 && ny >= 0 && ny < 11 && (nx != cellX || ny != cellY)){
					short i = cellIndex[ny * 6 + nx];
					int n = cellData[i].length / 7;
					for (int j = 0; j < n; j++){
						if ((cellData[i][j * 7 + 4] & 0xf) == 4){
							// Cleared once all 15 slots are in use; the next loop also rejects a
							// second enemy at the same spot.
							cellEmpty = frameCounter < 15;
							// The shift applies after the additions, so the whole pixel sum
							// becomes 16.16; e.g. column 1 with bytes 1 and -128 gives
							// 512+256+128=896 px.
							int x = (nx * 512) + (cellData[i][j * 7] * 256) + (cellData[i][j * 7 + 1] + 256) % 256 << 16;
							int y = (ny * 512) + (cellData[i][j * 7 + 2] * 256) + (cellData[i][j * 7 + 3] + 256) % 256 << 16;
							int k = 0;
							while (k < 15 && cellEmpty){
								cellEmpty = (!(x == enemies[k * 3] && y == enemies[k * 3 + 1]));
								k++;
							}
							k = 0;
							while (k < 15 && cellEmpty){
								if (enemies[k * 3 + 2] == -1){
									enemies[k * 3] = x;
									enemies[k * 3 + 1] = y;
									enemies[k * 3 + 2] = cellData[i][j * 7 + 6];
									frameCounter = Math.min(15, frameCounter + 1);
									break;
								}
								k++;
							}
						}
						else if ((enemyData != null) && ((cellData[i][j * 7 + 4] & 0xf) == 5)) {
							exitEmpty = hitCount < 15;
							int type = cellData[i][j * 7 + 6] << 1;
							int variant = ColorWheel.random(0, carSprites.length - 1);
							// Snapped to the 16-px grid; when type%4 is 0 (direction 0 or 4) the
							// column is made odd, and when it is 2 the row is made even and the
							// variant's lane offset is added. E.g. x=100 becomes column 7, 112 px.
							int e1 = ((nx * 512) + (cellData[i][j * 7] * 256) + (cellData[i][j * 7 + 1] + 256) % 256) / 16;
							if ((type % 4 == 0) && (e1 % 2 == 0)) e1++;
							e1 <<= 4; e1 <<= 16;

							int e4 = ((ny * 512) + (cellData[i][j * 7 + 2] * 256) + (cellData[i][j * 7 + 3] + 256) % 256) / 16;
							if ((type % 4 == 2) && (e4 % 4 % 2 != 0)) e4--;
							e4 <<= 4; e4 <<= 16;

							if (type % 4 == 2) e4 += (Mid.laneOffsets[variant]) << 16;

							int k = 0;
							while (k < 15 && exitEmpty){
								if (enemyData[k * 3 + 2] != -1){
									// Another active car within 64 px (4<<20 in 16.16) on both
									// axes blocks this spawn.
									exitEmpty = ((abs(e1 - enemyData[k * 3]) < (4 << 20)) && (abs(e4 - enemyData[k * 3 + 1]) < (4 << 20)));
									exitEmpty = !exitEmpty;
								}
								k++;
							}
							k = 0;
							while (k < 15 && exitEmpty){
								if (enemyData[k * 3 + 2] == -1){
									// Spawns only when the roll is at or below the record's
									// percentage byte, so a free slot may stay empty.
									if (ColorWheel.random(0, 100) <= cellData[i][j * 7 + 5]){
										enemyData[k * 3] = e1;
										enemyData[k * 3 + 1] = e4;
										// Bits 16-23 start at 0xff so no real record index is
										// skipped in the first cell; bit 0 is clear, so the flags
										// never equal the -1 free marker.
										enemyData[k * 3 + 2] = type | 0xffff0000 | (variant << 8) | (ColorWheel.random(0, 4) << 10);
										hitCount = Math.min(15, hitCount + 1);
										break;
									}
								}
								k++;
							}
						}
					}
				}
			}
		}
	}
	private void initPieces(){
		distance2=0;
		count=0;
		lastX=-1;
		lastIndex=-1;
		coins=1;
		if (carPositions == null) 
		{
			carPositions = new int[150];
		}
		
		for (int i=0; i<50; i++)
		{
			carPositions[i*3] = 0;
			carPositions[i*3+1] = 0;
			carPositions[i*3+2] = -1;
		}
		
		int i = 0;
		for (int cellX=0; cellX<6 && count < 50; cellX++)
		{
			for (int cellY=0; cellY<11 && count < 50; cellY++)
			{
				byte code;
				i = cellIndex[cellY*6+cellX];
				int n = cellData[i].length/7;
				for (int j=0; j<n && count < 50; j++)
				{ 
					code = (byte)(cellData[i][j*7+4]&15);
					
					// Only kind-0 records tagged with the current levelIndex; at most 50 are kept,
					// scanned column by column.
					if(code ==0 && ((cellData[i][j*7+4]>>4)&15)== levelIndex)
					{
						carPositions[count*3]=(cellX*512+(cellData[i][j*7]*256)+((256+cellData[i][j*7+1])%256)) << 16; 
						carPositions[count*3+1]=(cellY*512+(cellData[i][j*7+2]*256)+((256+cellData[i][j*7+3])%256)) << 16; 
						// Kind 1-4 from the top two bits of byte 5.
						carPositions[count*3+2]=1+((cellData[i][j*7+5]>>6)&3);
						count++;
						
					}
				}
			}
		}
	}

	private static void buildExits(){
		// E.g. levelIndex 9-13 uses row 1 of the counts; anything below 9 uses row 0.
		distance = (levelIndex - 4) / 5;
		checkpointIndex = 0;
		// The old array is released before allocating so both are not held at once.
		checkpointPos = null;
		System.gc();
		checkpointPos = new int[checkpointCounts[distance] << 1];
		int i = 0;
		int n = 0 ;
		for (int cellX = 0; cellX < 6; cellX++){
			for (int cellY = 0; cellY < 11; cellY++) {
				i = cellIndex[cellY * 6 + cellX];
				n = cellData[i].length / 7;
				for(int j = 0; j < n; j++){
					if ((cellData[i][j * 7 + 4] & 0xf) == 7 && ((cellData[i][j * 7 + 4] >> 4) & 0xf) == levelIndex){
						// Byte 5 is the checkpoint's slot, so their order comes from the data, not
						// from the scan.
						checkpointPos[cellData[i][j * 7 + 5] << 1] = (cellX * 512 + (cellData[i][j * 7] << 8) + ((256 + cellData[i][j * 7 + 1]) % 256)) << 16;
						checkpointPos[((cellData[i][j * 7 + 5]) << 1) + 1] = (cellY * 512 + (cellData[i][j * 7 + 2] << 8) + ((256 + cellData[i][j * 7 + 3]) % 256)) << 16;
					}
				}
			}
		}
	}
	
	private boolean collidesWithOthers(int self){
		boolean collision = false;
		int variant = (enemyData[self * 3 + 2] >> 8) & 3;
		int eFrame = enemyData[self * 3 + 2] & 7;
		// Directions 5-7 reuse the frames of 3-1, e.g. 6 uses frame 2.
		if (eFrame > 4) eFrame = 8 - eFrame;
		int x = enemyData[self * 3] >> 16;
		int y = enemyData[self * 3 + 1] >> 16;
		
		
		int[] corners = new int[8];
		
		for (int i = 0; i < 8; i += 2){
			// Box corners inset by 2 px: i=0 is (+,+), 2 is (-,+), 4 is (+,-), 6 is (-,-).
			corners[i] = x + (1 - ((i >> 1) % 2) * 2) * ((carSprites[variant].frameWidth(eFrame) >> 1) - 2);
			corners[i + 1] = y + (1 - (i >> 2) * 2) * ((carSprites[variant].frameHeight(eFrame) >> 1) - 2);
		}
		int selfLeft = corners[2];
		int selfRight = corners[0];
		int selfTop = corners[7];
		int selfBottom = corners[1];
		
		// player hitbox for the current animation frame
		int k = ((Game.instance().elapsedTicks() / Game.frameRate + 1) % 24) >> 1;
		int px = Game.instance().positions[0] >> 16;
		int py = Game.instance().positions[1] >> 16;
		
		boolean col = false;
		for (int i = 0; i < 4; i++){
			if (col) break;
			// Touching the player counts only while the cooldown runs, or when not paused and key
			// 1 is not held.
			col = 
				(corners[i << 1] >= (px + Game.instance().cameraBounds[k * 4])) &&
				(corners[i << 1] <= (px + Game.instance().cameraBounds[k * 4 + 2])) &&
				(corners[(i << 1) + 1] >= (py + Game.instance().cameraBounds[k * 4 + 1])) &&
				(corners[(i << 1) + 1] <= (py + Game.instance().cameraBounds[k * 4 + 3])) &&
				((collisionCooldown != 0) ||
				(!Game.instance().isPaused() && !keyHeld[1]));
		}
		collision = col;
		int[] cornersEnemy = new int[8];
		for (int n = 0; n < 15 && !collision; n++){
			if ((self != n) && (enemyData[n * 3 + 2] != -1)){
				int e2var = (enemyData[n * 3 + 2] >> 8) & 3;
				int e2Frame = enemyData[n * 3 + 2] & 7;
				if (e2Frame > 4) e2Frame = 8 - e2Frame;
				int x2 = enemyData[n * 3] >> 16;
				int y2 = enemyData[n * 3 + 1] >> 16;
				int enemyX1 = (x2 + (carSprites[e2var].frameWidth(e2Frame) >> 1)) - 2;
				int enemyX2 = (x2 - (carSprites[e2var].frameWidth(e2Frame) >> 1)) + 2;
				int enemyY1 = (y2 + (carSprites[e2var].frameHeight(e2Frame) >> 1)) - 2;
				int enemyY2 = (y2 - (carSprites[e2var].frameHeight(e2Frame) >> 1)) + 2;
				cornersEnemy[4] = enemyX2;
				cornersEnemy[0] = enemyX2;
				cornersEnemy[6] = enemyX1;
				cornersEnemy[2] = enemyX1;
				cornersEnemy[3] = enemyY2;
				cornersEnemy[1] = enemyY2;
				cornersEnemy[7] = enemyY1;
				cornersEnemy[5] = enemyY1;
				// Tested both ways so a box lying wholly inside the other still counts.
				for (int i = 0; (i < 4) && (!collision); i++){
					collision = (corners[i << 1] >= enemyX2) && (corners[i << 1] <= enemyX1) && (corners[(i << 1) + 1] >= enemyY2) && (corners[(i << 1) + 1] <= enemyY1);
				}
				for (int i = 0; (i < 4) && (!collision); i++){
					collision = (cornersEnemy[i << 1] >= selfLeft) && (cornersEnemy[i << 1] <= selfRight) && (cornersEnemy[(i << 1) + 1] >= selfTop) && (cornersEnemy[(i << 1) + 1] <= selfBottom);
				}
			}
		}
		return collision;
	}
	private void moveObstacles() {
		int[] oldE = new int[2];
		int direction, variant;
		for (int i = 0; i < 15 && enemyData != null; i++) {
			if (enemyData[i * 3 + 2] != -1){
				oldE[0] = enemyData[i * 3];
				oldE[1] = enemyData[i * 3 + 1];
				direction = enemyData[i * 3 + 2] & 7;
				variant = (enemyData[i * 3 + 2] >> 8) & 3;
				int cellBefore = ((enemyData[i * 3 + 1] >> 16) / 512 % 11) * 6 + ((enemyData[i * 3] >> 16) / 512 % 6);
				// straight moves are 5 px, diagonal moves use the 45-degree factor
				switch (direction){
					case 0: 
						// 327680 is 5<<16, five pixels.
						enemyData[i * 3 + 1] -= 327680;
						break;
					case 1: 
						enemyData[i * 3] += (int) ((long) (5L * (cosDegrees(45)) << 16) >> speedShift);
						enemyData[i * 3 + 1] -= (int) ((long) (5L * (cosDegrees(45)) << 16) >> speedShift);
						break;
					case 2: 
						enemyData[i * 3] += 327680;
						break;
					case 3: 	
						enemyData[i * 3] += (int) ((long) (5L * (cosDegrees(45)) << 16) >> speedShift);
						enemyData[i * 3 + 1] += (int) ((long) (5L * (cosDegrees(45)) << 16) >> speedShift);
						break;
					case 4: 
						enemyData[i * 3 + 1] += 327680;
						break;
					case 5: 
						enemyData[i * 3] -= (int) ((long) (5L * (cosDegrees(45)) << 16) >> speedShift);
						enemyData[i * 3 + 1] += (int) ((long) (5L * (cosDegrees(45)) << 16) >> speedShift);
						break;
					case 6: 
						enemyData[i * 3] -= 327680;
						break;
					case 7: 
						enemyData[i * 3] -= (int) ((long) (5L * (cosDegrees(45)) << 16) >> speedShift);
						enemyData[i * 3 + 1] -= (int) ((long) (5L * (cosDegrees(45)) << 16) >> speedShift);
						break;
				}
				boolean col = collidesWithOthers(i);
				// A blocked car goes back to where it was and skips turning this move.
				if (col){
					enemyData[i * 3] = oldE[0];
					enemyData[i * 3 + 1] = oldE[1];
				}
				int cellAfter = ((enemyData[i * 3 + 1] >> 16) / 512 % 11) * 6 + ((enemyData[i * 3] >> 16) / 512 % 6);
				int prevX = (enemyData[i * 3 + 2] >> 16) & 0xff;
				// A new cell has its own record list, so the remembered waypoint index is dropped;
				// -1 is stored as 0xff.
				if (cellAfter != cellBefore) prevX = -1;
				
				int turnSign = ((enemyData[i * 3 + 2] >> 6) & 1); 
				int turnSteps = ((enemyData[i * 3 + 2] >> 3) & 7); 
				if (!col){
					if (turnSteps > 0){
						turnSteps--;
						// One eighth-turn per move; sign 0 steps up the direction numbers, sign 1
						// steps down.
						direction = (direction + 8 + (1 - (turnSign << 1))) % 8;
						if ((direction == 2) || (direction == 6)) {
							// Turning onto a horizontal direction snaps y to its 16-px row plus
							// the lane offset; a vertical one snaps x to its column.
							enemyData[i * 3 + 1] = (((enemyData[i * 3 + 1]) >> 16) / 16 * 16 + (Mid.laneOffsets[variant])) << 16;
						}
						else if ((direction == 0) || (direction == 4)) {
							enemyData[i * 3] = ((enemyData[i * 3] >> 16) / 16 * 16 ) << 16;	
						}
						
						
						
					}
					else {
						int px = enemyData[i * 3] >> 16;
						int py = enemyData[i * 3 + 1] >> 16;
						short cell = cellIndex[(py / 512 % 11) * 6 + (px / 512 % 6)];
						int p1 = (py / 64 % 8) * 8 + (px / 64 % 8);
						int p2 = (py / 16 % 4) * 4 + (px / 16 % 4);
						boolean found = false;
						int n = cellData[cell].length / 7;
						for (int j = 0; j < n && !found; j++){
							if ((j != prevX) && ((cellData[cell][j * 7 + 4]&15) == 6 )){
								int v1 = cellData[cell][j * 7] * 256 + ((cellData[cell][j * 7 + 1] + 256) % 256);
								int v2 = cellData[cell][j * 7 + 2] * 256 + ((cellData[cell][j * 7 + 3] + 256) % 256);
								int v3 = (v2 / 64 % 8) * 8 + (v1 / 64 % 8);
								
								// True only in an odd 16-px column and an even 16-px row of the
								// 64-px block, the slots that spawning aligns cars to; e.g.
								// offsets x=20, y=40 give p2=9 and pass.
								boolean center = ((p2 / 4 % 2) != (p2 % 2)) && ((p2 % 2) == 1);
								if ((p1 == v3) && center){
									found = true;
									prevX = j;
									// bit mask of the directions allowed at this waypoint
									byte w = cellData[cell][j * 7 + 5];
									int dir;
									// The waypoint's mask must have at least one of bits 0-7 set,
									// or this draw never ends.
									do {
										dir = ColorWheel.random(0, 7);
									} while (((w >> dir) & 1) == 0);
									int a1 = Math.min(dir, direction);
									int a2 = Math.max(dir, direction);
									// Shortest way round the 8 directions; e.g. from 1 to 6 it is
									// 3 steps with sign 1, going 1, 0, 7, 6.
									turnSteps = Math.min(a2 - a1, a1 + 8 - a2);
									if (a2 == dir) 
										turnSign = turnSteps == (a2 - a1) ? 0 : 1; 
									else
										turnSign = turnSteps == (a2 - a1) ? 1 : 0; 
								}
							}
						}
					}
				}
				// Only bits 0-7 and 16-23 are rewritten; the variant bits and the top byte
				// survive.
				enemyData[i * 3 + 2] = enemyData[i * 3 + 2] & ~0xff00ff | ((prevX << 16) & 0xff0000) | ((turnSign << 6) & 0x40) | ((turnSteps << 3) & 0x38) | (direction & 7);
			}
		}
	}
}
