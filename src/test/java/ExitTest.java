import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Exit ends the MIDlet and with it the device's event thread, so this runs in a JVM of its own.
 */
public class ExitTest
{
   @Test
   public void exitEndsTheMidlet() throws Exception
   {
      Game game = Harness.game();
      // Harness stops the loop, so it is set again here to show that exit is what clears it.
      Harness.canvas.running = true;
      HubTest.choose(game, 4);
      assertNull(MainMidlet.instance);
      assertFalse(Harness.canvas.running);
   }
}
