import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The one canvas: loads the game on its own thread, then runs the current screen about 15 times a
 * second and turns key codes into the bits the screens test.
 */
public final class GameCanvas extends Canvas implements Runnable
{
   /**
    * Bit 10, the left soft key (-6 in keyCodes); keyBack is bit 11, the right soft key (-7).
    */
   public static final int keySelect = 1024;
   public static final int keyBack = 2048;

   // the strings file of each language, and the name shown for it in the language menu
   public static String[] languageCodes = {"en", "de"};
   public static String[] languageNames = {"English", "Deutsch"};

   // key codes behind the bits up, down, left, right, fire, 0, -, -, 7, 9, left soft, right soft
   public static final int[] keyCodes = {KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6, KEY_NUM5, KEY_NUM0, 0, 0, KEY_NUM7, KEY_NUM9, -6, -7};

   // text colour of each palette that Animation.create may name
   public static final int[] paletteColors = {16777215, 16776960};

   public static Font font;
   public static Font titleFont;
   public static int fontHeight;
   public static int lineHeight;
   public static int lineSpacing;
   public static int bodyWidth;
   public static int cursorSize;
   public static boolean largeLayout;
   public static boolean rightToLeft;

   public static Random randomizer = new Random();
   public static Player player;
   public static int playerId;

   public MainMidlet midlet;
   public Screen current;
   public MenuScreen activeMenu;
   public boolean running = true;
   public int keysHeld;
   // the presses that this frame sees, and those that came since it began
   public int keysPressed;
   /**
    * Written by the event thread under the canvas lock, and moved into keysPressed once per frame.
    */
   public int keysPending;

   public GameCanvas(MainMidlet midlet)
   {
      this.midlet = midlet;
      Screen.gameCanvas = this;
      ShooterStage.input = this;
      // Full screen is set before the canvas is made current, and the thread starts last, once
      // every field is set.
      setFullScreenMode(true);
      setDisplayable(this);
      new Thread(this).start();
   }

   public final void run()
   {
      try
      {
         font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
         fontHeight = font.getHeight();
         lineHeight = fontHeight + 2;
         lineSpacing = titleFont.getHeight() + 2;
         bodyWidth = getWidth();
         cursorSize = fontHeight;
         // Screens at least 320 pixels high take the large layout.
         largeLayout = getHeight() >= 320;
         // the spinner paints a string and the sine table, so both come before it
         Screen.loadStrings(new StringBuffer().append(languageCodes[0]).append(".dat").toString());
         Screen.initSinTable();
         show(Screen.createInstance(null));
         // The pack loads while the spinner is shown, off the device's event thread, so the
         // spinner can paint.
         Screen.loadPak();
         MenuScreen.loadResources(getWidth(), getHeight());
         this.activeMenu = new MenuScreen();
         this.activeMenu.setTextList(null, languageNames, this.activeMenu);
         Screen.destroy();
         show(this.activeMenu);

         while(this.running)
         {
            long start = System.currentTimeMillis();
            step();
            refresh();
            // A frame is 66 ms, about 15 a second. A frame that runs longer starts the next one at
            // once, and the lost time is not made up.
            long wait = 66 - (System.currentTimeMillis() - start);
            if(wait > 0)
               Thread.sleep(wait);
         }
      }
      catch(Exception e)
      {
         // Any exception ends the loop, and with it the game.
         e.printStackTrace();
      }
   }

   /**
    * One frame: the presses since the last frame become this frame's, then the current screen
    * runs. A press that comes while it runs waits for the next frame.
    */
   public final void step() throws Exception
   {
      synchronized(this)
      {
         // Taken and cleared under the lock that keyPressed holds, so a press that comes between
         // the read and the clear is not lost.
         this.keysPressed = this.keysPending;
         this.keysPending = 0;
      }
      if(this.current != null)
         this.current.update();
   }

   public final void paint(Graphics g)
   {
      Screen screen = this.current;
      if(screen != null)
         screen.paint(g);
   }

   public final void show(Screen screen)
   {
      this.current = screen;
      screen.init();
   }

   public final void refresh()
   {
      repaint();
      serviceRepaints();
   }

   public final void setDisplayable(Displayable displayable)
   {
      Display.getDisplay(this.midlet).setCurrent(displayable);
   }

   public final void shutdown()
   {
      // The loop stops after the frame it is in.
      this.running = false;
      stopSound(playerId);
   }

   private final int keyBit(int keyCode)
   {
      for(int i = 0; i < keyCodes.length; i++)
      {
         // The table is searched first, so a listed code wins over its game action.
         if(keyCodes[i] == keyCode)
            return 1 << i;
      }
      try
      {
         // getGameAction throws IllegalArgumentException for a code the device does not know; such
         // a key gives no bit.
         switch(getGameAction(keyCode))
         {
            case UP:
               return 1;
            case DOWN:
               return 2;
            case LEFT:
               return 4;
            case RIGHT:
               return 8;
            case FIRE:
               return 16;
         }
      }
      catch(IllegalArgumentException e)
      {}
      return 0;
   }

   protected final synchronized void keyPressed(int keyCode)
   {
      int bit = keyBit(keyCode);
      this.keysHeld |= bit;
      this.keysPending |= bit;
   }

   protected final void keyReleased(int keyCode)
   {
      // A release clears only the held bit, so a key pressed and released within one frame still
      // counts as pressed in the next.
      this.keysHeld &= ~keyBit(keyCode);
   }

   /**
    * True while one of the keys is held, or when it was pressed for this frame.
    */
   public final boolean isKeyDown(int bits)
   {
      // keysPressed is included so that a tap released before its frame still reads as down for
      // that frame.
      return ((this.keysHeld | this.keysPressed) & bits) != 0;
   }

   /**
    * True in the first frame after one of the keys went down, once for each press.
    */
   public final boolean isKeyPressed(int bits)
   {
      return (this.keysPressed & bits) != 0;
   }

   public final void consumeKey(int bits)
   {
      // The held bit is cleared too, so the key reads up until it is pressed again.
      this.keysHeld &= ~bits;
      this.keysPressed &= ~bits;
   }

   public final synchronized void clearKeys()
   {
      this.keysHeld = 0;
      this.keysPressed = 0;
      this.keysPending = 0;
   }

   public final String keyLabel(int bit)
   {
      int i = 0;
      // bit must be exactly one of the twelve table bits. Any other value never matches, or runs
      // past the table.
      while((1 << i) != bit)
         i++;
      return getKeyName(keyCodes[i]);
   }

   /**
    * VCENTER, which drawString refuses, is turned into TOP half a line higher.
    */
   public static final void drawText(Graphics g, String text, int x, int y, int anchor)
   {
      if((anchor & Graphics.VCENTER) != 0)
      {
         y -= g.getFont().getHeight() / 2;
         // & binds tighter than |, so VCENTER is removed and TOP is added.
         anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
      }
      g.drawString(text, x, y, anchor);
   }

   public static final void drawText(Graphics g, String text, int x, int y, int palette, int anchor)
   {
      g.setColor(paletteColors[palette]);
      g.setFont(font);
      drawText(g, text, x, y, anchor);
   }

   public static final int measureWidth(int palette, String text)
   {
      return font.stringWidth(text);
   }

   public static final int measureHeight(int palette)
   {
      return font.getHeight();
   }

   public static final int random()
   {
      return randomizer.nextInt();
   }

   /**
    * 0 to n - 1; 0 when n is not positive.
    */
   public static final int random(int n)
   {
      // >>> 1 clears the sign bit, so the remainder is never negative; with n = 10 the result is 0
      // to 9.
      return n > 0 ? (randomizer.nextInt() >>> 1) % n : 0;
   }

   /**
    * Plays /id.mid, looping forever when loops is -1; one sound plays at a time.
    */
   public static final void playSound(int id, int loops)
   {
      if(!Game.soundEnabled)
         return;
      // Passing the current id always stops the sound that is playing.
      stopSound(playerId);
      try
      {
         // Id 10 opens "/10.mid". If it is missing or cannot play, nothing is heard.
         player = Manager.createPlayer(MainMidlet.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(id).append(".mid").toString()), "audio/midi");
         player.setLoopCount(loops);
         playerId = id;
         player.start();
      }
      catch(Exception e)
      {}
   }

   public static final void stopSound(int id)
   {
      // Only the sound that is playing is stopped; any other id does nothing.
      if(player != null && playerId == id)
      {
         player.close();
         player = null;
      }
   }
}
