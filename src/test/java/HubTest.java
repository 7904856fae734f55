/*
 * Drives the hub through real key taps: each test gets a fresh Game at its main menu from Harness,
 * moves with DOWN, LEFT and RIGHT, and confirms or leaves with the soft keys. choose opens a
 * main-menu item, and selection reads the SelectionScreen held as the subScreen of a shown menu,
 * checking its mode (1 system map, 0 ship select). Tests that change static settings such as
 * sound, autoFire or unlockedLevel set them first, and some reset them afterwards, because the
 * statics outlive each test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HubTest
{
   static final int DOWN = Canvas.KEY_NUM8;
   static final int LEFT = Canvas.KEY_NUM4;
   static final int RIGHT = Canvas.KEY_NUM6;

   /**
    * Chooses the main menu's item and returns the screen it opens.
    */
   static Screen choose(Game game, int item) throws Exception
   {
      // Item n is reached with n DOWN taps from the top, then SELECT.
      assertSame(game.menu, Harness.canvas.current);
      for(int i = 0; i < item; i++)
         Harness.tap(DOWN);
      Harness.tap(Harness.SELECT);
      return Harness.canvas.current;
   }

   static SelectionScreen selection(Screen menu, int mode)
   {
      SelectionScreen screen = (SelectionScreen)((MenuScreen)menu).subScreen;
      assertEquals(mode, screen.mode);
      return screen;
   }

   @Test
   public void optionsTurnSoundAndAutoFireOnAndOff() throws Exception
   {
      Game game = Harness.game();
      // Harness turns sound off, so it is turned on here; the first option is sound, so the first
      // SELECT turns it off.
      Game.soundEnabled = true;
      Screen options = choose(game, 1);
      assertSame(game.options, options);
      Harness.tap(Harness.SELECT);
      assertFalse(Game.soundEnabled);
      GameCanvas.playSound(10, -1);
      // With sound off, playSound returns at once and leaves no player.
      assertNull(GameCanvas.player);
      assertFalse(Game.autoFire);
      Harness.tap(DOWN);
      Harness.tap(Harness.SELECT);
      assertTrue(Game.autoFire);
      assertTrue(game.options.itemChecked[1]);
      Harness.tap(Harness.BACK);
      assertSame(game.menu, Harness.canvas.current);
      // Reset so later tests start with auto-fire off.
      Game.autoFire = false;
   }

   @Test
   public void helpNamesTheKeysAndGoesBackToTheMainMenu() throws Exception
   {
      Game game = Harness.game();
      MenuScreen help = (MenuScreen)choose(game, 2);
      assertEquals(2, help.mode);
      StringBuffer text = new StringBuffer();
      for(int i = 0; i < help.itemNames.length; i++)
         text.append(help.itemNames[i]).append(' ');
      // The help text must have its key placeholders filled, with the fire key's name quoted.
      assertTrue(text.toString().indexOf("%K") == -1);
      assertTrue(text.toString().indexOf("'" + Harness.canvas.getKeyName(Canvas.KEY_NUM5) + "'") != -1);
      Harness.tap(Harness.BACK);
      assertSame(game.menu, Harness.canvas.current);
   }

   @Test
   public void systemMapOffersOnlyUnlockedPlanetsAndGoesBackToTheMainMenu() throws Exception
   {
      Game game = Harness.game();
      Game.unlockedLevel = 0;
      Screen map = choose(game, 0);
      selection(map, 1);
      // With only level 0 unlocked, planet 0 carries no badge and planet 1 does; choosing planet 1
      // leaves the map shown.
      assertNull(((MenuScreen)map).itemBadges[0]);
      assertNotNull(((MenuScreen)map).itemBadges[1]);
      Harness.tap(RIGHT);
      Harness.tap(Harness.SELECT);
      assertSame(map, Harness.canvas.current);
      Harness.tap(Harness.BACK);
      assertSame(game, Harness.canvas.current);
      // Back returns to the Game, and one more frame brings back the main menu.
      Harness.frames(1);
      assertSame(game.menu, Harness.canvas.current);
   }

   @Test
   public void shipSelectPreviewsEachShipFiringAndBackRemovesIt() throws Exception
   {
      Game game = Harness.game();
      Screen map = choose(game, 0);
      Harness.tap(Harness.SELECT);
      Screen select = Harness.canvas.current;
      SelectionScreen ships = selection(select, 0);
      ShooterStage first = ships.focusSprite;
      // Fifteen frames give the first preview ship time to fire before the count over game's
      // actors.
      Harness.frames(15);
      assertTrue(ShipTest.count(game, first, 1) > 1);
      Harness.tap(RIGHT);
      assertEquals(1, ships.selectedIndex);
      assertNotSame(first, ships.focusSprite);
      assertSame(ships.mapData[1], ships.focusSprite.spriteTemplates);
      // Moving to ship 1 builds a new preview from its map data and removes the old one from the
      // world; back then leaves no actors.
      assertFalse(game.actors.contains(first));
      Harness.tap(Harness.BACK);
      assertEquals(0, game.actors.size());
      assertSame(map, Harness.canvas.current);
   }

   @Test
   public void launchFliesTheShipOffAndStartsTheChosenLevel() throws Exception
   {
      Game game = Harness.game();
      // Unlocking level 1 lets RIGHT then SELECT choose it on the system map.
      Game.unlockedLevel = 1;
      choose(game, 0);
      Harness.tap(RIGHT);
      Harness.tap(Harness.SELECT);
      SelectionScreen ships = selection(Harness.canvas.current, 0);
      Harness.tap(RIGHT);
      ShooterStage ship = ships.focusSprite;
      Harness.tap(Harness.SELECT);
      // Launching enters phase 1, and the level starts within at most 100 frames.
      assertEquals(1, ships.phase);
      for(int i = 0; i < 100 && !game.playing; i++)
         Harness.frames(1);
      assertSame(ship, game.shooter);
      assertEquals(1, game.chosenLevel);
      assertEquals(1, game.chosenShip);
      assertFalse(ship.firing);
      // The preview ship becomes the player ship, not firing, behind the story dialog that advance
      // shows.
      assertEquals(3, ((MenuScreen)Harness.canvas.current).mode);
   }
}
