import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Starts MainMidlet once inside MicroEmulator's headless device and lets the real canvas loop
 * bring up the language menu; then the loop is stopped so that each test runs the frames itself.
 */
public class Harness
{
   /**
    * These are the soft-key codes that keyCodes turns into keySelect and keyBack.
    */
   public static final int SELECT = -6;
   public static final int BACK = -7;

   public static GameCanvas canvas;
   public static MenuScreen languageMenu;
   public static Image screen;

   public static synchronized GameCanvas start() throws Exception
   {
      if(canvas == null)
      {
         org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "MainMidlet"});
         // Waits up to 200 x 50 ms, ten seconds, for the language menu.
         for(int i = 0; i < 200 && (MainMidlet.game == null || MainMidlet.game.current == null || MainMidlet.game.current != MainMidlet.game.activeMenu); i++)
            Thread.sleep(50);
         canvas = MainMidlet.game;
         // this machine has no sound line; the options test turns sound on itself
         Game.soundEnabled = false;
         languageMenu = canvas.activeMenu;
         // Stops the loop. The pause below lets its last frame and sleep of up to 66 ms end before
         // the tests step frames themselves.
         canvas.running = false;
         Thread.sleep(300);
         screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
      }
      return canvas;
   }

   /**
    * One pass of the canvas loop: the current screen's frame with the presses since the last,
    * then a paint.
    */
   public static void frames(int count) throws Exception
   {
      for(int i = 0; i < count; i++)
      {
         canvas.step();
         canvas.paint(screen.getGraphics());
      }
   }

   public static void tap(int keyCode) throws Exception
   {
      // Press and release come before the frame, so the frame sees the press through keysPending.
      canvas.keyPressed(keyCode);
      canvas.keyReleased(keyCode);
      frames(1);
      settle();
   }

   /**
    * Waits until the device's event thread has shown and painted a screen the frame handed it,
    * so that it paints nothing of its own between a test's frames.
    */
   static void settle() throws Exception
   {
      // Once the MIDlet has exited there is no display to wait on.
      if(MainMidlet.instance == null)
         return;
      final Object done = new Object();
      synchronized(done)
      {
         // done is held until wait releases it, so the notify cannot come before the wait. The
         // wait is bounded at two seconds.
         Display.getDisplay(MainMidlet.instance).callSerially(new Runnable()
         {
            public void run()
            {
               synchronized(done)
               {
                  done.notify();
               }
            }
         });
         done.wait(2000);
      }
      canvas.serviceRepaints();
   }

   /**
    * A new Game, shown and past its first frame, so its main menu is the current screen.
    */
   public static Game game() throws Exception
   {
      start();
      Game game = new Game();
      canvas.show(game);
      frames(1);
      return game;
   }

   /**
    * A Game playing the level with ship 0, its story dialog read to the end.
    */
   public static Game level(int level) throws Exception
   {
      Game game = game();
      game.loadMap("player0.map", -1);
      game.shooter = new ShooterStage((byte)0, game.mapActors);
      game.shooter.kind = 1;
      game.chosenLevel = level;
      game.advance();
      // Up to 300 taps read the dialog until the game is current again.
      for(int i = 0; i < 300 && canvas.current != game; i++)
         tap(SELECT);
      return game;
   }
}
