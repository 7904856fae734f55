/*
 * Starts the game once per run by storing this MIDlet and a new GameCanvas in static fields;
 * destroy shuts the canvas down and clears both fields.
 */
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
   public static MainMidlet instance;
   public static GameCanvas game;

   public MainMidlet()
   {}

   public final void startApp()
   {
      if(instance == null)
      {
         instance = this;

         game = new GameCanvas(this);
      }
   }

   public final void pauseApp()
   {}

   public final void destroyApp(boolean unconditional)
   {
      if(game != null)
         game.shutdown();
      game = null;
      instance = null;
   }
}
