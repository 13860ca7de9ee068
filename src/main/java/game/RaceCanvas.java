package game;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.trashracer.Mid;

public final class RaceCanvas extends Canvas {

   public static byte menuState = 0;
   public static boolean loaded = false;
   public static byte autoAim = 0;
   public static int[][] lookupTables = new int[2][];
   public static int[] extraValues;
   public static int highlightColor = -6951677;
   public static int cellWidth = 65;
   public static int baseSpeed = 126;
   public static String[] texts;
   public static Image titleImage;
   private static Image[] frameImages = null;
   private int pageIndex;
   private Image barImage;
   private boolean blinkOn;
   public static BitmapFont largeFont;
   public static BitmapFont hudRenderer;
   public static BitmapFont titleFont;
   public static BitmapFont largeFont2;
   public static BitmapFont smallMaroonFont;
   public static Image borderImage;
   public int tickCount = 0;
   public static SpriteSet countdownSprite = null;
   public static SpriteSet hudSprite = null;
   public static SpriteSet spriteSheet = null;
   public static SpriteSet[] carSprites = null;
   public static String lastMessage = null;
   public static byte fireHeld = 0;
   public static byte messageSide;
   public static byte menuOpen;
   public static int frameTime;
   public static SpriteSet itemSprite = null;
   public static int[] cameraPos;
   // tile index for each 512x512 map block
   public static short[] tileMap;
   // per tile: objects packed as 7 bytes each (x hi/lo, y hi/lo, type, extra, direction)
   public static byte[][] tileObjects;
   public static int scrollX;
   public static int scrollY;
   public int selectedIndex = -1;
   public static final int[] m_levelTypes;
   public static final int[] m_levelTimes;
   public static final int[] m_lapTargets;
   public static int levelIndex;
   public int stepCount = 0;
   public int score = 0;
   public int countdown = 0;
   public int distance2 = 0;
   public static int[] carPositions;
   public static int countdownTimer;
   public static int[] targetPositions;
   public static int[] enemies;
   public static int[] enemyData;
   public static int[] carPos;
   public static int bonusScore;
   public static int targetBonus;
   public static int targetIndex;
   public static int heading;
   public static int targetHeading;
   public static int turnDirection;
   public static int speed;
   public static final int[] maxSpeeds;
   public static final int[] bonusFactors;
   public static int trackIndex;
   public static int checkpointIndex;
   public static int[] checkpointPos;
   public static final int[] checkpointCounts;
   public static int collisionCooldown;
   public static int fuel;
   public static int hueStep;
   public static long elapsedTime;
   public static int speedShift;

   private void updateLevelLogic() {
      int previousTarget = -1;
      if(m_levelTypes[levelIndex] == 1) {
         if(targetIndex != -1) {
            // Car positions are 16.16 fixed point, so this is the pixel offset from the camera.
            // The bounds are the 352x416 screen plus a 32 px margin.
            int screenX = carPositions[targetIndex * 3] - cameraPos[0] >> 16;
            int screenY = carPositions[targetIndex * 3 + 1] - cameraPos[1] >> 16;
            if(screenX >= -32 && screenX <= 384 && screenY >= -32 && screenY <= 448) {
               // Once the target car is on screen, its pixel position becomes the new origin for
               // the search. previousTarget keeps that same car from being picked again right
               // away.
               carPos[0] = carPositions[targetIndex * 3] >> 16;
               carPos[1] = carPositions[targetIndex * 3 + 1] >> 16;
               previousTarget = targetIndex;
               targetIndex = -1;
            }
         }

         if(targetIndex == -1) {
            // pick the nearest remaining car as the next target
            int bestDistance = 41156608;
            for(int car = 0; car < 50; ++car) {
               // Each car takes 3 ints: x, y and a state, where -1 marks an empty slot.
               if(carPositions[car * 3 + 2] != -1 && car != previousTarget) {
                  int dx = abs((carPositions[car * 3] >> 16) - carPos[0]);
                  int dy = abs((carPositions[car * 3 + 1] >> 16) - carPos[1]);
                  if(dx * dx + dy * dy < bestDistance) {
                     bestDistance = dx * dx + dy * dy;
                     targetIndex = car;
                     // For example, dx 200 and dy 130 give (3 + 2) times the level's bonus factor.
                     targetBonus = (dx / 64 + dy / 64) * bonusFactors[levelIndex];
                  }
               }
            }
            return;
         }
      } else if(m_levelTypes[levelIndex] == 2) {
         // Sine is negated because screen y grows downward. carPos is 16.16 here, as the >> 16
         // below shows.
         carPos[1] = (int)(carPos[1] + (speed * -sine(heading) << 11 >> speedShift));
         carPos[0] = (int)(carPos[0] + (speed * cosine(heading) << 11 >> speedShift));
         if(autoAim == 1) {
            // While racing (autoAim 1) speed rises by 32 up to the track maximum. In states 2 and
            // 3 it falls by 16 down to 0.
            speed = Math.min(maxSpeeds[trackIndex], speed + 32);
         } else if(autoAim == 3 || autoAim == 2) {
            speed = Math.max(0, speed - 16);
         }

         // Adding 360 keeps the value non-negative before %, because Java's % keeps the sign of
         // the dividend. This holds only while turnRate stays under 360.
         heading = (heading + 360 + turnDirection * Game.turnRate) % 360;
         // Turning stops only on an exact match, so a target heading must be reachable in whole
         // turnRate steps from the current heading.
         if(heading == targetHeading) {
            turnDirection = 0;
         }

         int x = carPos[0] >> 16;
         int y = carPos[1] >> 16;
         // The map is 6 blocks wide and 11 tall, each block 512 px, and the modulo wraps it in
         // both axes. For example, x 1100 and y 600 give row 1, column 2, so index 8.
         short tile = tileMap[y / 512 % 11 * 6 + x / 512 % 6];
         // This is the 64 px cell inside the block on an 8x8 grid, giving 0..63. An object acts
         // only when it shares this cell with the car.
         int cell = y / 64 % 8 * 8 + x / 64 % 8;
         int objectCount = tileObjects[tile].length / 7;
         int turnFound = 0;

         for(int object = 0; object < objectCount; ++object) {
            // The low nibble of byte 4 is the object type. Type 6 sets the turn target, and only
            // the first matching one per update is used.
            if((tileObjects[tile][object * 7 + 4] & 0xf) == 6 && turnFound == 0) {
               // The hi byte is signed and multiplied by 256, while the lo byte goes through (b +
               // 256) % 256 to map it to 0..255. For example, hi 2 and lo -16 give 512 + 240 =
               // 752.
               int objectX = tileObjects[tile][object * 7] * 256 + (tileObjects[tile][object * 7 + 1] + 256) % 256;
               int objectY = tileObjects[tile][object * 7 + 2] * 256 + (tileObjects[tile][object * 7 + 3] + 256) % 256;
               if(cell == objectY / 64 % 8 * 8 + objectX / 64 % 8) {
                  // (b * 90) >> 1 is b * 45, so the direction byte counts in 45 degree steps. For
                  // example, 2 gives 90.
                  targetHeading = tileObjects[tile][object * 7 + 6] * 90 >> 1;
                  int wanted = targetHeading;
                  int current = heading;
                  // These lines handle the 0/360 seam so the turn takes the short way round. For
                  // example, heading 315 toward 0 becomes 315 toward 360, so the direction is +1.
                  if(wanted == 0 && current > 180) {
                     wanted = 360;
                  } else if(current == 0 && wanted == 270) {
                     current = 360;
                  }

                  if(current != wanted) {
                     turnDirection = (wanted - current) / abs(wanted - current);
                  }

                  turnFound = 1;
               }
            } else if((tileObjects[tile][object * 7 + 4] & 0xf) == 7 && (tileObjects[tile][object * 7 + 4] >> 4 & 0xf) == levelIndex
                  && (tileObjects[tile][object * 7 + 6] & 1) == 1 && autoAim == 1) {
               int objectX = tileObjects[tile][object * 7] * 256 + (tileObjects[tile][object * 7 + 1] + 256) % 256;
               int objectY = tileObjects[tile][object * 7 + 2] * 256 + (tileObjects[tile][object * 7 + 3] + 256) % 256;
               if(cell == objectY / 64 % 8 * 8 + objectX / 64 % 8) {
                  loaded = false;
                  showMessage(1, (byte)0, (byte)0, texts[80]);
                  finishRace();
               }
            }
         }
      }
   }

   private void paintRace(Graphics graphics) {
      graphics.setClip(0, 0, 352, 416);
      paintGround(graphics);
      paintTiles(graphics);
      paintObjects(graphics);
      // The clip is reset again so the HUD and overlays cover the whole screen, whatever clip the
      // map painting left.
      graphics.setClip(0, 0, 352, 416);
      this.paintHud(graphics);
      Game.getInstance().render(graphics);
      paintMessage(graphics);
      if(autoAim == 1) {
         drawButton(graphics, 341, 410, 5, false, -1);
      }

      switch(autoAim) {
      case 0:
         if(this.countdown < 50) {
            int x = 176;
            // Each digit shows for 10 ticks. For example, countdown 45 gives frame 3, and below 16
            // frames 4..7 cycle.
            int frame = this.countdown / 10 - 1;
            if(this.countdown < 16) {
               frame = 4 + (15 - this.countdown) % 4;
            }

            if(this.countdown % 10 > 7 && this.countdown > 10) {
               // The digit slides out to the left over the last 2 ticks of each ten. For example,
               // countdown 39 gives x = 176 - 2 * 88 = 0.
               x = 176 - (this.countdown % 10 - 7) * 176 / 2;
            } else if(this.countdown % 10 < 2 && this.countdown >= 20) {
               // The next digit slides in from the right. For example, countdown 30 gives x = 352.
               x = 176 + (2 - this.countdown % 10) * 176 / 2;
            }

            countdownSprite.drawFrameAt(graphics, frame, x, 208, 0);
         }

         paintCurtain(graphics, true, 70, 2);
         return;
      case 2:
         paintCurtain(graphics, false, 10, 2);
         return;
      case 3:
         paintCurtain(graphics, false, 10, 2);
         return;
      case 4:
         graphics.setClip(0, 0, 352, 416);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 352, borderImage.getHeight());
         graphics.fillRect(0, 416 - borderImage.getHeight(), 352, borderImage.getHeight());

         for(int y = 0; y < 416; y += borderImage.getHeight()) {
            // Anchor 20 is TOP|LEFT. The border image is tiled down the full screen height.
            graphics.drawImage(borderImage, 0, y, 20);
         }

         titleFont.setStyle(1);
         titleFont.drawStringBox(graphics, texts[menuState], 0, 0, 352, 40, 3);
         this.paintItems(graphics);
         drawSoftKeys(graphics, 1);
         graphics.setColor(-8947849);
         graphics.drawLine(0, borderImage.getHeight(), 352, borderImage.getHeight());
         graphics.drawLine(0, 416 - borderImage.getHeight(), 352, 416 - borderImage.getHeight());
         break;
      default:
         break;
      }
   }

   private void paintHelpPage(Graphics graphics, int page) {
      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, 352, 416);
      int textTop = 0;
      int textBase = 0;
      largeFont2.drawString(graphics, texts[55], 2, 396, 6);
      largeFont2.drawString(graphics, texts[56], 350, 396, 10);
      if(frameImages != null && frameImages[this.pageIndex] != null) {
         graphics.drawImage(frameImages[this.pageIndex], 0, 10, 20);
         textTop = 208;
      }

      if(page == 0 && this.pageIndex == 1) {
         // This toggles on every paint, so the bar overlay flashes on alternate frames, but only
         // on page 0, image 1.
         this.blinkOn = !this.blinkOn;
         if(this.blinkOn) {
            graphics.setClip(0, 10, frameImages[this.pageIndex].getWidth(), frameImages[this.pageIndex].getHeight());

            for(int y = 0; y < frameImages[this.pageIndex].getHeight(); y += this.barImage.getHeight()) {
               graphics.drawImage(this.barImage, 0, y + 10, 20);
            }

            graphics.setClip(0, 0, 352, 416);
         }
      }

      switch(page) {
      case 0:
         textBase = 85;
         break;
      case 1:
         textBase = 88;
         break;
      default:
         break;
      }

      // Help texts start at 85 for page 0 and 88 for page 1, offset by pageIndex.
      int textIndex = textBase + this.pageIndex;
      short[][] lines = largeFont2.wrapLines(texts[textIndex].toCharArray(), 352);
      largeFont2.drawWrapped(graphics, texts[textIndex].toCharArray(), 0, textTop, 352, 416 - textTop, 3, lines);
   }

   // formats a non-negative number with leading zeros to the given digit count
   private static String padNumber(int value, int digits) {
      int divisor = 1;

      for(int i = 1; i < digits; ++i) {
         divisor *= 10;
      }

      String text = "";

      for(; divisor > 1; divisor /= 10) {
         text = text + value / divisor;
         value %= divisor;
      }

      return text + value;
   }

   private void paintHud(Graphics graphics) {
      Object placeholder = null;
      hudSprite.drawFrame(graphics, 0, Mid.hudLayout[0], Mid.hudLayout[1], 0, 20);
      int bars;
      if(Game.getInstance().getGauge() == 0) {
         bars = 0;
      } else {
         // Any nonzero gauge shows at least one bar. For example, 500 gives 500 * 13 / 1000 + 1 =
         // 7, and anything from 924 up fills all 13.
         bars = Math.min(13, Game.getInstance().getGauge() * 13 / 1000 + 1);
      }

      for(int bar = 0; bar < bars; ++bar) {
         // Bars 0..4 use frame 3, 5..8 frame 4 and 9..12 frame 5. Unfilled slots use frame 10, and
         // bars are 5 px apart.
         int frame = 3;
         if(bar > 8) {
            frame = 5;
         } else if(bar > 4) {
            frame = 4;
         }
         hudSprite.drawFrame(graphics, frame, Mid.hudLayout[2] + bar * 5, Mid.hudLayout[3], 0, 20);
      }

      for(int bar = bars; bar < 13; ++bar) {
         hudSprite.drawFrame(graphics, 10, Mid.hudLayout[2] + bar * 5, Mid.hudLayout[3], 0, 20);
      }

      if(m_levelTypes[levelIndex] == 0) {
         hudSprite.drawFrame(graphics, 1, Mid.hudLayout[4], Mid.hudLayout[5], 0, 20);
         String text = padNumber(Game.getInstance().getCollected(), 2) + "/" + padNumber(Math.max(0, m_lapTargets[levelIndex] - this.distance2), 2);
         largeFont.drawString(graphics, text, Mid.hudLayout[6], Mid.hudLayout[7], 20);
      } else if(m_levelTypes[levelIndex] == 1) {
         String text = padNumber(Game.getInstance().getCollected(), 2);
         hudSprite.drawFrame(graphics, 7, Mid.hudLayout[20], Mid.hudLayout[21], 0, 20);
         largeFont.drawString(graphics, text, Mid.hudLayout[22], Mid.hudLayout[23], 20);
         String bonusText = padNumber(bonusScore, 2);
         hudSprite.drawFrame(graphics, 8, Mid.hudLayout[24], Mid.hudLayout[25], 0, 20);
         largeFont.drawString(graphics, bonusText, Mid.hudLayout[26], Mid.hudLayout[27], 20);
      }

      if(m_levelTypes[levelIndex] != 2) {
         hudSprite.drawFrame(graphics, 6, Mid.hudLayout[12], Mid.hudLayout[13], 0, 20);
         String text = padNumber(this.score, 7);
         largeFont.drawString(graphics, text, Mid.hudLayout[14], Mid.hudLayout[15], 20);
         hudSprite.drawFrame(graphics, 2, Mid.hudLayout[8], Mid.hudLayout[9], 0, 20);
         // The value is the level time before the start, the running countdown while racing, and 0
         // once finished (states 2 and 3).
         String timeText = padNumber(autoAim == 0?m_levelTimes[levelIndex]:(autoAim != 2 && autoAim != 3?this.countdown:0), 4);
         // Within the last 10 ticks the time is drawn every frame in the alternate font. From 11
         // to 30 it switches only on even ticks, which makes it flash.
         if(autoAim == 1 && (this.countdown <= 10 || this.countdown <= 30 && this.countdown % 2 == 0)) {
            hudRenderer.drawString(graphics, timeText, Mid.hudLayout[10], Mid.hudLayout[11], 20);
         } else {
            largeFont.drawString(graphics, timeText, Mid.hudLayout[10], Mid.hudLayout[11], 20);
         }
      }

      this.paintRadar(graphics);
   }

   private void paintRadar(Graphics graphics) {
      // The parity of this value switches the dot size between 2 and 4 every 640 time units.
      int blink = (int)(elapsedTime / 640L);
      hudSprite.drawFrame(graphics, 9, Mid.radarOrigin[0], Mid.radarOrigin[1], 0, 3);
      graphics.setColor(65535);
      graphics.fillRect(Mid.radarOrigin[0] - 1 * (1 + blink % 2), Mid.radarOrigin[1] - 1 * (1 + blink % 2), 1 * (2 + 2 * (blink % 2)), 1 * (2 + 2 * (blink % 2)));
      if(m_levelTypes[levelIndex] != 2) {
         graphics.setColor(-13312);

         for(int car = 0; carPositions != null && car < 50; ++car) {
            if(carPositions[car * 3 + 2] != -1) {
               // Fixed-point difference >> 16 gives pixels, and / 16 scales to the radar, clamped
               // to a radius of 28.
               fillDot(graphics, (carPositions[car * 3 + 0] - Game.getInstance().position[0] >> 16) / 16, (carPositions[car * 3 + 1] - Game.getInstance().position[1] >> 16) / 16, 28, 1 * (2 + 2 * (blink % 2)));
            }
         }

         if(m_levelTypes[levelIndex] == 0) {
            if(Game.getInstance().getCollected() > 0) {
               graphics.setColor(16711935);

               for(int target = 0; target < countdownTimer; ++target) {
                  // targetPositions hold pixel coordinates, unlike the fixed-point car positions,
                  // so only the player position is shifted.
                  fillDot(graphics, (targetPositions[target * 3 + 0] - (Game.getInstance().position[0] >> 16)) / 16, (targetPositions[target * 3 + 1] - (Game.getInstance().position[1] >> 16)) / 16, 28, 1 * (3 + 2 * (blink % 2)));
               }
               return;
            }
         }
      } else {
         graphics.setColor(-16759553);
         fillDot(graphics, (carPos[0] - Game.getInstance().position[0] >> 16) / 16, (carPos[1] - Game.getInstance().position[1] >> 16) / 16, 28, 1 * (2 + 2 * (blink % 2)));
         graphics.setColor(-65536);
         // The final checkpoint is drawn white instead of red. The one after the current
         // checkpoint is drawn in a third colour.
         if(checkpointIndex == checkpointCounts[trackIndex] - 1) {
            graphics.setColor(-1);
         }

         if(checkpointIndex < checkpointCounts[trackIndex]) {
            fillDot(graphics, (checkpointPos[checkpointIndex << 1] - Game.getInstance().position[0] >> 16) / 16, (checkpointPos[(checkpointIndex << 1) + 1] - Game.getInstance().position[1] >> 16) / 16, 28, 1 * (2 + 2 * (blink % 2)));
         }

         if(checkpointIndex < checkpointCounts[trackIndex] - 1) {
            graphics.setColor(7798784);
            fillDot(graphics, (checkpointPos[(checkpointIndex << 1) + 2] - Game.getInstance().position[0] >> 16) / 16, (checkpointPos[(checkpointIndex << 1) + 3] - Game.getInstance().position[1] >> 16) / 16, 28, 1 * (2 + 2 * (blink % 2)));
         }
      }
   }

   // draws a radar dot, clamped to the radar's radius
   private static void fillDot(Graphics graphics, int dx, int dy, int radius, int size) {
      int distanceSquared;
      if((distanceSquared = dx * dx + dy * dy) > radius * radius) {
         int distance = (int)isqrt((long)(dx * dx + dy * dy));
         // distance is greater than radius here, so it is never zero.
         dx = dx * radius / distance;
         dy = dy * radius / distance;
      }

      int x = Mid.radarOrigin[0] + dx;
      int y = Mid.radarOrigin[1] + dy;
      graphics.fillRect(x - size / 2, y - size / 2, size, size);
   }

   // integer square root, one result bit per step
   private static long isqrt(long value) {
      long root = 0L;
      long bit = 32768L;
      long shift = 15L;

      do {
         long currentShift = shift;
         shift = currentShift - 1L;
         long trial;
         // The trial is (2 * root + bit) * bit, written as a shift since bit is 2^shift. It is the
         // growth of root squared when bit is added.
         if(value >= (trial = (root << 1) + bit << (int)currentShift)) {
            root += bit;
            value -= trial;
         }
      } while((bit >>= 1) > 0L);

      return (long)((int)root);
   }

   private void paintCars(Graphics graphics) {
      for(int car = 0; car < 50; ++car) {
         if(carPositions[car * 3 + 2] != -1) {
            int x = carPositions[car * 3] - cameraPos[0] >> 16;
            int y = carPositions[car * 3 + 1] - cameraPos[1] >> 16;
            if(x >= -32 && x <= 384 && y >= -32 && y <= 448) {
               x += 0;
               y += 0;
               itemSprite.drawAnimation(graphics, 0, elapsedTime, x, y, 0, true);
               int dx = abs(carPositions[car * 3] - Game.getInstance().position[0]) >> 16;
               int dy = abs(carPositions[car * 3 + 1] - Game.getInstance().position[1]) >> 16;
               if(dx <= 128 && dy <= 128 && collisionCooldown == 0) {
                  clearFlag(2);
               }

               // The state field counts the extra animation layers drawn over animation 0.
               for(int layer = 0; layer < carPositions[car * 3 + 2]; ++layer) {
                  itemSprite.drawAnimation(graphics, layer + 1, elapsedTime, x, y, 0, true);
               }
            }
         }
      }

      if(Game.getInstance().getCollected() > 0 && m_levelTypes[levelIndex] == 0) {
         int cameraX = cameraPos[0] >> 16;
         int cameraY = cameraPos[1] >> 16;
         fuel += hueStep;
         // The hue bounces between 0 and 180. It reverses only on an exact hit, so hueStep must
         // divide the distance from the start.
         if(fuel == 0 || fuel == 180) {
            hueStep = -hueStep;
         }

         graphics.setColor(ColorWheel.fromHsv(fuel, 100, 100));

         for(int target = 0; target < countdownTimer; ++target) {
            int x = targetPositions[target * 3] - cameraX + 0;
            int y = targetPositions[target * 3 + 1] - cameraY + 0;
            // The inset cycles 0..31, so each ring shrinks from 64 px to 2 px and then restarts.
            int insetX = (int)(elapsedTime * 3L / 80L) % 32;
            int insetY = (int)(elapsedTime * 3L / 80L) % 32;
            if(x >= -64 && x < 352 && y >= -64 && y < 416) {
               graphics.drawArc(x + insetX, y + insetY, 64 - (insetX << 1), 64 - (insetY << 1), 0, 360);
            }
         }
      }
   }

   private void paintEnemies(Graphics graphics) {
      for(int enemy = 0; enemy < 15; ++enemy) {
         if(enemies[enemy * 3 + 2] != -1) {
            int x = enemies[enemy * 3] - cameraPos[0] >> 16;
            int y = enemies[enemy * 3 + 1] - cameraPos[1] >> 16;
            if(x >= -32 && x <= 384 && y >= -32 && y <= 448) {
               x += 0;
               y += 0;
               // Only states up to 4 are drawn. The state picks the frame drawn 17 px above the
               // enemy.
               if(enemies[enemy * 3 + 2] <= 4) {
                  spriteSheet.drawAnimation(graphics, 0, elapsedTime, x, y, 0, true);
                  spriteSheet.drawFrame(graphics, 2 + enemies[enemy * 3 + 2], x, y - 17, 0, 3);
                  spriteSheet.drawAnimation(graphics, 1, elapsedTime, x, y, 0, true);
                  int dx = abs(enemies[enemy * 3] - Game.getInstance().position[0]) >> 16;
                  int dy = abs(enemies[enemy * 3 + 1] - Game.getInstance().position[1]) >> 16;
                  if(dx <= 128 && dy <= 128 && collisionCooldown == 0) {
                     clearFlag(12);
                  }
               }
            }
         }
      }
   }

   private void paintEnemyCars(Graphics graphics) {
      for(int enemy = 0; enemy < 15; ++enemy) {
         if(enemyData[enemy * 3 + 2] != -1) {
            int x = enemyData[enemy * 3] - cameraPos[0] >> 16;
            int y = enemyData[enemy * 3 + 1] - cameraPos[1] >> 16;
            if(x >= -16 && x <= 368 && y >= -16 && y <= 432) {
               // The packed word holds bits 0..2 for direction, 8..9 for the sheet and 10..12 for
               // the palette.
               int sheet = enemyData[enemy * 3 + 2] >> 8 & 3;
               int palette = enemyData[enemy * 3 + 2] >> 10 & 7;
               int direction = enemyData[enemy * 3 + 2] & 7;
               int transform = 0;
               int frame = direction;
               // directions 4..7 reuse mirrored frames
               if(direction >= 4) {
                  transform = 2;
                  frame = 8 - direction;
               }

               carSprites[sheet].setPalette(palette);
               carSprites[sheet].drawAnimation(graphics, frame, elapsedTime, x + 0, y + 0, transform, true);
               int dx = abs(enemyData[enemy * 3] - Game.getInstance().position[0]) >> 16;
               int dy = abs(enemyData[enemy * 3 + 1] - Game.getInstance().position[1]) >> 16;
               if(dx <= 128 && dy <= 128 && collisionCooldown == 0) {
                  clearFlag(10);
               }
            }
         }
      }
   }

   private static void paintMessage(Graphics graphics) {
      int offset = 0;
      if(menuOpen == 1) {
         if(messageSide == 0) {
            Math.min(0, 128 - 128 * frameTime / 5);
         } else {
            Math.max(352, 352 + 128 * (frameTime - 5) / 5);
         }
      }

      if(menuOpen == 2 && lastMessage != null) {
         graphics.setColor(-1127237);
         // fireHeld selects the message box from the position and size tables.
         int x = Mid.messageX[fireHeld];
         int y = Mid.messageY[fireHeld];
         graphics.fillRect(x, y, Mid.messageWidths[fireHeld], Mid.messageHeights[fireHeld]);
         int textX = Mid.messageX[fireHeld];
         if(messageSide == 1 && fireHeld == 0) {
            textX = 0;
         }

         short[][] lines = smallMaroonFont.wrapLines(lastMessage.toCharArray(), Mid.messageWidths[fireHeld]);
         smallMaroonFont.drawWrapped(graphics, lastMessage.toCharArray(), textX, y, Mid.messageWidths[fireHeld], Mid.messageHeights[fireHeld], 3, lines);
      }
   }

}
