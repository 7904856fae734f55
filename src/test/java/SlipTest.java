/*
 * Checks layout and timing details of the menu screens: the system map's scaled centre and orbit,
 * the caption icon sliding in, painting with missing icons, the dialog portrait's closing delay,
 * and the late load of the intro background.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SlipTest
{
   @Test
   public void systemMapCentreIsScaledLikeTheOrbitHeights() throws Exception
   {
      Game game = Harness.game();
      Screen map = HubTest.choose(game, 0);
      SelectionScreen screen = HubTest.selection(map, 1);
      // Positions scale from a 208-pixel-high layout, multiplied before they are divided so the
      // integer division loses least: at height 320, 85 * 320 / 208 = 130.
      assertEquals(85 * game.height / 208, screen.planetCenters[0][1]);
      assertEquals(44 * game.height / 208, screen.orbitSizes[0][0][1]);
   }

   @Test
   public void captionIconSlidesAllTheWayIn() throws Exception
   {
      Harness.start();
      Sprite icon = new Sprite("locked");
      MenuScreen results = new MenuScreen();
      results.setCaptionList("caption", "question", new String[] {"name"}, new String[] {"1"}, icon, new Sprite[] {icon}, icon, false, 0, null);
      // The icon starts two widths out and reaches offset 0 within twelve frames.
      assertEquals(2 * icon.width, results.iconOffset);
      Harness.canvas.show(results);
      Harness.frames(12);
      assertEquals(0, results.iconOffset);
   }

   @Test
   public void aTwoItemIconStripAndAResultsListWithoutRowIconsPaint() throws Exception
   {
      Harness.start();
      MenuScreen strip = new MenuScreen();
      // Null titles, icons and sprites must paint without throwing, both in the two-item strip and
      // in the results list.
      strip.setIconList(null, new String[] {"a", "b"}, null, null);
      strip.paint(Harness.screen.getGraphics());
      MenuScreen results = new MenuScreen();
      results.setCaptionList("caption", "question", new String[] {"name"}, new String[] {"1"}, null, null, new Sprite("locked"), false, 0, null);
      results.paint(Harness.screen.getGraphics());
   }

   @Test
   public void dialogPortraitClosesOverSixteenFramesBeforeTheListenerHears() throws Exception
   {
      Harness.start();
      final int[] heard = new int[1];
      Screen listener = new Screen()
      {
         public void onCommand(MenuScreen menu, int index, String text, byte type)
         {
            heard[0]++;
         }
      };
      MenuScreen dialog = new MenuScreen();
      dialog.setReturn(listener, Harness.canvas);
      dialog.setDialog("\\d0Page", dialog.width, listener);
      Harness.canvas.show(dialog);
      // Select is tapped until the dialog reaches state 0, at most 40 times. One more tap starts
      // closing it, which is state 2.
      for(int i = 0; i < 40 && dialog.dialogState != 0; i++)
         Harness.tap(Harness.SELECT);
      Harness.tap(Harness.SELECT);
      assertEquals(2, dialog.dialogState);
      // Fifteen frames later the listener has heard nothing; the sixteenth delivers exactly one
      // onCommand.
      Harness.frames(15);
      assertEquals(0, heard[0]);
      Harness.frames(1);
      assertEquals(1, heard[0]);
   }

   @Test
   public void introBackgroundLoadsAfterTheMenuResources() throws Exception
   {
      Harness.start();
      assertNotNull(MenuScreen.logoImage);
      // Clearing the image first shows that loadIntroResources loads it rather than finding it
      // already set.
      MenuScreen.introBgImage = null;
      MenuScreen.loadIntroResources();
      assertNotNull(MenuScreen.introBgImage);
   }
}
