package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import z.playw.trashracer.Mid;

public final class GameCanvas extends Canvas {
   public static byte gameState = 0;
   public static byte menuState = 0;
   public static byte autoAim = 0;
   private int[] pointBuffer = new int[2];
   public static int accentColor = -16711936;
   public static int[][] pixelBuffers = new int[2][];
   public static int[] backBuffer2 = null;
   public static Image backgroundImage = null;
   public static int imageY = 0;
   public static int bufferRows = 0;
   public static long startTime = 0L;
   public static int bgColor = -6951677;
   public static int cellWidth = 65;
   public static int baseSpeed = 126;
   public static String[] texts;
   public static Image logoImage = null;
   private static final String[] imageNames = new String[]{"e1.png", "e2.png", "e3.png"};
   private static Image[] loadedImages = null;
   private int frameIndex;
   private boolean keyPending;
   private int currentLevel;
   public static KeyMap resources = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
   public static BitmapFont largeFont;
   public static BitmapFont titleFont;
   public static Graphics backBuffer = null;
   public int hudTicks = 0;
   public static byte fireHeld = 0;
   public static byte menuOpen;
   public static AnimatedSprite currentSprite;
   public long elapsedTime = 0L;
   public static int level;
   public int lastLane = -1;
   public int bonus2 = 0;
   public static int countdownTimer;
   public static int collisionCooldown;
   private int cursorSize = 8;
   public static long gameTime;
   public static long currentTime;
   public int charIndex = 0;
   public int lastFrameIndex = -1;
   public boolean[] keyHeld = {false, false, false, false};
   public char[][] cheatSequences = {{'1', '3', '1', '3', '1'}, {'2', '2', '2', '2', '2'}, {'7', '7', '9', '9'},
         {'3', '1', '7', '9'}};
   public static boolean gameRunning;
   public static boolean frameDirty;
   public static long repeatTime;
   public static long lastTickTime;
   public static int bonus;
   public static final long[] sineTable;
   public static String[] highscoreLines;
   public static Entry[] entries;
   public static int currentRank;

   private void handleKeyPress(char key) {
      if (autoAim == 1 || autoAim == 4 || key == '\u0001' || key == '5' || key == '\u0002') {
         if (autoAim == 4) {
            this.handleSubMenuKey(key);
            return;
         }

         switch(key) {
         case '\u0000':
            if (autoAim == 1 && collisionCooldown == 0) {
               Game.getInstance().runAction(4);
               return;
            }
            break;
         case '\u0001':
            if (autoAim == 1) {
               setPhase((byte)4, currentTime);
               changeMenu((byte)8, (byte)1);
               EventLog.record(gameTime, 0, 0, 0);
               gameTime = 0L;
            }
            break;
         case '\u0002':
         case '5':
            if (menuOpen != 0) {
               menuOpen = 0;
               fireHeld = 0;
               return;
            }

            if (autoAim == 1) {
               if (collisionCooldown == 0) {
                  Game.getInstance().runAction(4);
                  return;
               }

               if (collisionCooldown == 1) {
                  collisionCooldown = 0;
                  Game.getInstance().runAction(1);
                  return;
               }
            }
            break;
         case '\u0003':
         case '4':
            if (autoAim == 1 && collisionCooldown == 0) {
               Game.getInstance().adjustSetting(10, -1);
               return;
            }
            break;
         case '\u0004':
         case '6':
            if (autoAim == 1 && collisionCooldown == 0) {
               Game.getInstance().adjustSetting(10, 1);
               return;
            }
            break;
         case '0':
            if (autoAim == 1 && collisionCooldown == 0) {
               Game.getInstance().runAction(3);
               return;
            }
         }
      }

   }

   private void handleFireKey(char key) {
      switch(key) {
      case '\u0000':
      case '\u0002':
      case '5':
         this.startLevel();
         return;
      case '\u0001':
         if (level < 15) {
            this.saveState();
         }

         setState((byte)1);
         releaseGameAssets();
         loadMenuAssets();
         changeMenu((byte)0, (byte)17);
         if (this.setHI()) {
            changeMenu((byte)100, (byte)4);
         }

         int choice = 2;
         if (Mid.onlineScores) {
            choice = MenuDialog.showDialog(1, 1, highscoreLines[0].toCharArray(), highscoreLines[4].toCharArray(), titleFont, this, 96);
         }

         if (choice == 1 && this.isItemAvailable((byte)1)) {
            changeMenu((byte)101, (byte)4);
         }

         level = 0;
         this.lastLane = 0;
         this.saveState();
      default:
      }
   }

   private void handleNavKey(char key) {
      switch(key) {
      case '\u0000':
      case '\u0002':
      case '5':
         level++;
         if (level >= 15) {
            releaseGameAssets();
            this.showScreen(1);
            return;
         }

         if (Mid.unlockedLevel < level) {
            Mid.unlockedLevel++;
            Mid.saveSettings();
         }

         this.startLevel();
         return;
      case '\u0001':
         if (level < 14) {
            level++;
            this.saveState();
            setState((byte)1);
            releaseGameAssets();
            loadMenuAssets();
            changeMenu((byte)0, (byte)17);
         }

      default:
      }
   }

   private void handleMenuKey(char key) {
      switch(key) {
      case '\u0000':
      case '\u0002':
      case '5':
         setState((byte)1);
         releaseCover();
         loadMenuAssets();
         changeMenu((byte)0, (byte)17);

      default:
      }
   }

   private void handleSoftKey(char key) {
      if (key == '\u0002' || key == '5' || key == 0 || key == 1) {
         if (key == 1) {
            this.frameIndex = 3;
         }

         this.keyPending = true;
      }
   }

   private void matchCheatCode(char key) {
      if (Mid.cheatsEnabled) {
         int sequence;
         for(sequence = 0; sequence < this.cheatSequences.length && this.lastFrameIndex == -1; ++sequence) {
            if (!this.keyHeld[sequence] && key == this.cheatSequences[sequence][0]) {
               this.lastFrameIndex = sequence;
               this.charIndex = 0;
            }
         }

         if (this.lastFrameIndex != -1 && key == this.cheatSequences[this.lastFrameIndex][this.charIndex]) {
            ++this.charIndex;
            if (this.charIndex == this.cheatSequences[this.lastFrameIndex].length) {
               this.keyHeld[this.lastFrameIndex] = true;
            } else {
               return;
            }
         }

         this.lastFrameIndex = -1;
      }

   }

   // Finds the rank of the current score and inserts it into the high-score table.
   private boolean setHI() {
      GameCanvas self = this;
      int index = 0;

      while(true) {
         self.bonus2 = index;
         if (this.bonus2 >= Mid.highScores.length || this.lastLane > Mid.highScores[this.bonus2]) {
            if (this.bonus2 < Mid.highScores.length) {
               for(index = Mid.highScores.length - 2; index >= this.bonus2; --index) {
                  Mid.highScores[index + 1] = Mid.highScores[index];
               }

               Mid.highScores[this.bonus2] = this.lastLane;
               Mid.saveSettings();
            }

            if (this.bonus2 < Mid.highScores.length) {
               return true;
            }

            return false;
         }

         self = this;
         index = this.bonus2 + 1;
      }
   }

   public final void gameLoop() {
      resources.reset();
      lastTickTime = System.currentTimeMillis();
      bonus = 0;
      loadSplashScreen();
      this.elapsedTime = System.currentTimeMillis();
      gameRunning = true;

      while(gameRunning) {
         frameDirty = false;

         // Runs fixed 80 ms update steps for the time that has built up.
         int pending = (int)(bonus + this.elapsedMillis());
         while(true) {
            bonus = pending;
            if (bonus < 80 || !gameRunning) {
               break;
            }

            frameDirty = true;
            this.updateFrame();
            pending = bonus - 80;
         }

         if (frameDirty) {
            this.repaint();
            this.serviceRepaints();
         }

         try {
            Thread.sleep(5L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      resources.reset();
   }

   private static void loadSplashScreen() {
      currentSprite = new AnimatedSprite(ResourceLoader.getInstance().loadData("load.aej"), -1, true);
   }

   public final long elapsedMillis() {
      long now = System.currentTimeMillis();
      long delta = now - lastTickTime;
      lastTickTime = now;
      repeatTime += delta;
      if (delta > 2000L) {
         if (gameState == 2 && autoAim == 1) {
            changeMenu((byte)8, (byte)1);
            setPhase((byte)4, currentTime);
         }

         resources.reset();
      }

      return delta < 80L ? delta : 80L;
   }

   public static int abs(int value) {
      return value > 0 ? value : -value;
   }

   public static long cosDegrees(int degrees) {
      return sinDegrees(degrees + 90);
   }

   // Looks up the first-quadrant table value and applies the quadrant's sign.
   public static long sinDegrees(int degrees) {
      degrees = (degrees + 360) % 360;
      int sign;
      if (degrees > 90 && degrees <= 180) {
         sign = 1;
         degrees = 180 - degrees;
      } else if (degrees > 180 && degrees <= 270) {
         sign = -1;
         degrees -= 180;
      } else if (degrees > 270 && degrees <= 360) {
         sign = -1;
         degrees = 360 - degrees;
      } else {
         sign = 1;
      }

      return sign * sineTable[degrees];
   }

   private static String replaceAll(String text, String search, String replacement) {
      if (text.length() == 0) {
         return text;
      } else {
         int searchLength;
         if ((searchLength = search.length()) == 0) {
            return text;
         } else {
            StringBuffer buffer = new StringBuffer();

            int found;
            while((found = text.indexOf(search)) != -1) {
               if (found != 0) {
                  buffer.append(text.substring(0, found - searchLength + search.length()) + replacement);
               } else {
                  buffer.append(replacement);
               }

               text = text.substring(found + searchLength);
            }

            buffer.append(text);
            return buffer.toString();
         }
      }
   }

   public static String[] splitString(String origin, char c) {
      Vector v = new Vector();
      int offset = 0;
      int index = origin.indexOf(c);

      String part;
      while (index >= 0) {
         part = origin.substring(offset, index);
         if (part.equals("")) {
            part = null;
         }

         v.addElement(part);
         offset = index + 1;
         index = origin.indexOf(c, offset);
      }

      part = origin.substring(offset, origin.length());
      if (part.equals("")) {
         part = null;
      }

      v.addElement(part);
      String[] result = new String[v.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (String)v.elementAt(i);
      }

      return result;
   }

   private static Image createSolidImage(int color, int width, int height) {
      Object placeholder = null;
      int[] pixels = new int[width * height];

      for(int index = 0; index < pixels.length; ++index) {
         pixels[index] = -16777216;
         pixels[index] = color;
      }

      Image image;
      return image = Image.createRGBImage(pixels, width, height, true);
   }

   private void writeSaveState(byte requestType, DataOutputStream out) throws IOException {
      out.writeByte(requestType);
      EventLog.prepare();
      EventLog.writeTo(out);
      out.writeByte(5);
      out.write(Mid.encodeString(Mid.deviceModel));
      out.write(Mid.encodeString(Mid.appVersion));
      out.writeInt(this.lastLane);
      out.writeInt(level);
   }

   private boolean readSaveState(ByteArrayInputStream stream) throws IOException {
      DataInputStream input = new DataInputStream(stream);
      byte count = input.readByte();
      if (count == 0) {
         entries = new Entry[0];
      }

      if (count != 0) {
         currentRank = input.readInt();
         entries = new Entry[count];

         for(int index = 0; index < entries.length; ++index) {
            entries[index] = new Entry();
            entries[index].id = input.readInt();
            entries[index].name = Mid.readString(stream);
            byte[] codeBytes = new byte[3];
            input.read(codeBytes);
            entries[index].code = new String(codeBytes);
            entries[index].time = input.readLong();
            input.readInt();
         }
      }

      return true;
   }

   private int showPrompt(String text) {
      return MenuDialog.showDialog(1, 1, text.toCharArray(), texts[13].toCharArray(), titleFont, this, 96);
   }

   private void sendRequest(String text, Thread worker) throws Exception {
      MenuDialog.showProgress(text.toCharArray(), texts[13].toCharArray(), titleFont, worker, this);
   }

   private void showMessage(String text) {
      MenuDialog.showDialog(0, 1, text.toCharArray(), texts[13].toCharArray(), titleFont, this, 1);
   }

   private String translateText(String text, int minLength, int maxLength) {
      return MenuDialog.inputText(text.toCharArray(), texts[13].toCharArray(), titleFont, this, minLength, maxLength);
   }

   private static void closeConnection(EventLog request) {
      if (request != null) {
         if (request.response != null) {
            try {
               request.response.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

         if (request.connection != null) {
            try {
               ((Connection)request.connection).close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      System.gc();
   }

   private boolean checkServer() {
      if (!Mid.playerName.equals("")) {
         return true;
      } else if (this.showPrompt(highscoreLines[2]) == 2) {
         return false;
      } else {
         EventLog request = null;

         failed: {
            try {
               boolean done = false;

               do {
                  if (done) {
                     break failed;
                  }

                  request = new EventLog(3, new ByteArrayOutputStream());
                  Thread worker;
                  (worker = new Thread(request)).start();
                  this.sendRequest(highscoreLines[8], worker);
                  if (request.status == 0) {
                     closeConnection(request);
                     return this.fetchPlayerName();
                  }

                  done = this.handleServerReply(request);
                  closeConnection(request);
               } while(Mid.playerName.equals(""));

               Mid.saveSettings();
               return true;
            } catch (Exception e) {
               this.showMessage(new StringBuffer().append("-1: ").append(highscoreLines[7]).toString());
               closeConnection(request);
               return false;
            }
         }

         closeConnection(request);
         return false;
      }
   }

   private boolean fetchPlayerName() {
      Mid.pendingName = this.translateText(highscoreLines[5], 3, 14);
      return !Mid.pendingName.equals("") ? this.retryFetchName() : false;
   }

   private boolean retryFetchName() {
      boolean done = false;
      EventLog request = null;

      try {
         while(!done) {
            request = new EventLog(2, new ByteArrayOutputStream());
            Thread worker = new Thread(request);
            request.requestBody.write(Mid.pendingName.getBytes());
            worker.start();
            this.sendRequest(highscoreLines[6], worker);
            if (request.status == 0) {
               Mid.playerName = Mid.pendingName;
               Mid.saveSettings();
               closeConnection(request);
               return true;
            }

            done = this.handleServerReply(request);
            closeConnection(request);
         }

         closeConnection(request);
         return false;
      } catch (Exception e) {
         this.showMessage(new StringBuffer().append("-2: ").append(highscoreLines[7]).toString());
         closeConnection(request);
         return false;
      }
   }

   private boolean isItemAvailable(byte requestType) {
      if (!this.checkServer()) {
         return false;
      } else {
         boolean done = false;
         EventLog request = null;

         try {
            while(!done) {
               request = new EventLog(0, new ByteArrayOutputStream());
               Thread worker = new Thread(request);
               DataOutputStream out = new DataOutputStream(request.requestBody);
               this.writeSaveState(requestType, out);
               worker.start();
               this.sendRequest(highscoreLines[6], worker);
               out.close();
               if (request.status == 0) {
                  boolean accepted = this.readSaveState(request.response);
                  closeConnection(request);
                  return accepted;
               }

               done = this.handleServerReply(request);
               closeConnection(request);
            }

            closeConnection(request);
            return false;
         } catch (Exception e) {
            this.showMessage(new StringBuffer().append("-3: ").append(highscoreLines[7]).toString());
            closeConnection(request);
            return false;
         }
      }
   }

   private boolean handleServerReply(EventLog reply) throws Exception {
      int status;
      switch(status = reply.status) {
      case 1:
         this.showMessage(highscoreLines[9]);
         return true;
      case 2:
         this.showMessage(highscoreLines[10]);
         return !this.fetchPlayerName();
      case 3:
         Mid.pendingName = Mid.readString(reply.response).toUpperCase();
         if (this.showPrompt(new StringBuffer().append(highscoreLines[11]).append(" ").append(Mid.pendingName).toString()) == 2) {
            return !this.fetchPlayerName();
         }
         break;
      case 4:
         Mid.playerName = Mid.readString(reply.response).toUpperCase();
         Mid.saveSettings();
         this.showMessage(new StringBuffer().append(highscoreLines[13]).append(" ").append(Mid.playerName).toString());
         return true;
      case 5:
         this.showMessage(highscoreLines[12]);
         Mid.pendingName = "";
         return true;
      case 6:
         if (this.showPrompt(new StringBuffer().append(String.valueOf((byte)reply.response.read())).append(": ").append(highscoreLines[7]).append(". ").append(highscoreLines[14]).toString()) != 2) {
            break;
         }

         return true;
      default:
         if (this.showPrompt(new StringBuffer().append(highscoreLines[7]).append(". ").append(highscoreLines[14]).toString()) == 2) {
            return true;
         }
      }

      return false;
   }

   private static void openPlatformUrl() throws Exception {
      int productId = Integer.parseInt(Mid.productCode.substring(0, 3));
      byte[] productBytes = hexToBytes(Mid.productCode.substring(3));
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out;
      (out = new DataOutputStream(buffer)).writeShort(productId);
      out.write(productBytes);
      out.write(128);
      out.write(1);
      out.writeInt(1001);
      String payload = Mid.formatPayload(Mid.encodePayload(buffer.toByteArray()), false);
      ((MIDlet)Mid.instance).platformRequest(new StringBuffer().append(Mid.serviceUrl).append("?dat=").append(payload).toString());
      gameRunning = false;
   }

   private static byte[] hexToBytes(String hex) {
      byte[] bytes = new byte[hex.length() / 2];

      for(int index = 0; index < bytes.length; ++index) {
         bytes[index] = (byte)Integer.parseInt(hex.substring(index * 2, index * 2 + 2), 16);
      }

      return bytes;
   }

   private static class Entry {
      public int id;
      public String name;
      public String code;
      public long time;

      private Entry() {
      }
   }
}
