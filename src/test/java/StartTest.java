/*
 * Covers start-up: the language menu, key handling on the canvas, resource lookup in the pack or
 * the jar, and sprite transforms. Running the methods in name order is what lets the first test's
 * assertNull on introBgImage hold.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the language menu test comes first, while no Game has loaded the intro art
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
   @Test
   public void languageMenuLoadsTheChosenStringsAndHandsOnToTheGame() throws Exception
   {
      GameCanvas canvas = Harness.start();
      MenuScreen menu = Harness.languageMenu;
      assertEquals(1, menu.mode);
      assertNull(MenuScreen.introBgImage);
      canvas.activeMenu = menu;
      canvas.show(menu);
      // Key 8 moves the selection down to row 1, the language whose strings are then expected to
      // be German.
      Harness.tap(Canvas.KEY_NUM8);
      assertEquals(1, menu.selectedIndex);
      Harness.tap(Harness.SELECT);
      assertTrue(canvas.current instanceof Game);
      assertEquals("Spielen", Screen.getString(9));
      Game game = (Game)canvas.current;
      Harness.frames(1);
      // One frame after the choice, the game has shown its main menu and made itself the world.
      assertSame(game.menu, canvas.current);
      assertSame(game, Actor.world);
      // English strings are loaded back, so later tests read the same texts as the others.
      Screen.loadStrings("en.dat");
   }

   @Test
   public void menuMovesOneRowAPressAndAHeldKeyCountsUntilReleased() throws Exception
   {
      GameCanvas canvas = Harness.start();
      MenuScreen menu = Harness.game().menu;
      assertEquals(5, menu.itemCount);
      // Holding key 8 for three frames moves the selection only one row, and the key still reads
      // as down.
      canvas.keyPressed(Canvas.KEY_NUM8);
      Harness.frames(3);
      assertEquals(1, menu.selectedIndex);
      assertTrue(canvas.isKeyDown(2));
      // A press and release within one frame still moves the row. The key reads as down for that
      // frame and as up on the next.
      canvas.keyReleased(Canvas.KEY_NUM8);
      canvas.keyPressed(Canvas.KEY_NUM8);
      canvas.keyReleased(Canvas.KEY_NUM8);
      Harness.frames(1);
      assertEquals(2, menu.selectedIndex);
      assertTrue(canvas.isKeyDown(2));
      Harness.frames(1);
      assertEquals(2, menu.selectedIndex);
      assertFalse(canvas.isKeyDown(2));

      // Key 0 sets bit 32; consumeKey clears it while the key is still held.
      canvas.keyPressed(Canvas.KEY_NUM0);
      Harness.frames(1);
      assertTrue(canvas.isKeyDown(32));
      canvas.consumeKey(32);
      assertFalse(canvas.isKeyDown(32));
      canvas.keyReleased(Canvas.KEY_NUM0);

      canvas.keyPressed(Harness.SELECT);
      canvas.keyPressed(Harness.BACK);
      // getKeyCode maps the game action LEFT to the key that sets bit 4.
      canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
      assertTrue(canvas.isKeyDown(GameCanvas.keySelect) && canvas.isKeyDown(GameCanvas.keyBack) && canvas.isKeyDown(4));
      canvas.clearKeys();
      // -1 has every bit set, so false here means no key at all is down.
      assertFalse(canvas.isKeyDown(-1));
      Harness.frames(1);
      // After clearKeys, the select and back presses open nothing, and the menu stays current.
      assertSame(menu, canvas.current);
      // Bit 256 is labelled with the device name of key 7.
      assertEquals(canvas.getKeyName(Canvas.KEY_NUM7), canvas.keyLabel(256));
   }

   @Test
   public void packEntriesComeFromThePackAndOthersFromTheJar() throws Exception
   {
      Harness.start();
      byte[] packed = Screen.loadResource("common.map");
      // A pack entry comes back as the very array held in resourceData.
      assertSame(packed, Screen.resourceData[0]);
      assertNotNull(Screen.loadResource("level0.map"));
      // A missing name gives null from both loaders rather than throwing.
      assertNull(Screen.loadResource("absent.map"));
      assertNull(Screen.openResource("absent.map"));
   }

   @Test
   public void spritesFlashCutAndTurn() throws Exception
   {
      Harness.start();
      // The second argument 1 yields a sprite whose first and last pixels are opaque white.
      Sprite flash = new Sprite("locked", 1);
      int[] argb = new int[flash.width * flash.height];
      flash.image.getRGB(argb, 0, flash.width, 0, 0, flash.width, flash.height);
      assertEquals(0xFFFFFFFF, argb[0]);
      assertEquals(0xFFFFFFFF, argb[argb.length - 1]);

      Sprite arm = new Sprite("boss_arm");
      // Turn 5 swaps width and height.
      Sprite turned = new Sprite(arm, 5);
      assertEquals(arm.height, turned.width);
      assertEquals(arm.width, turned.height);
      Sprite tile = new Sprite(new Sprite("planets"), 3, 0, 20, 20);
      assertEquals(20, tile.width);

      Sprite shaded = new Sprite("intro_planet");
      // Palette 3 turns the top-left pixel into 0xFF00007F.
      shaded.applyPalette(3, shaded.width, shaded.height);
      shaded.image.getRGB(argb, 0, 1, 0, 0, 1, 1);
      assertEquals(0xFF00007F, argb[0]);
      try
      {
         // An unknown sprite name must throw.
         new Sprite("absent");
         fail();
      }
      catch(Exception expected)
      {}
   }
}
