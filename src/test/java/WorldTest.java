/*
 * Plays levels and bosses through: side-based collisions, the level start behind its dialog, group
 * bonuses, the death of each boss kind, level clear, game over and pause. side builds an idle
 * scripted actor with 5 health at a fixed spot, so actors of different sides overlap. shootDown
 * fires the ship's shots into a part on each tick while the part is on screen, then asserts it is
 * down. wreckSegments, bossOf and tickUntil build on it to reach a boss and finish it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WorldTest
{
   static Actor side(int kind)
   {
      Actor actor = ScriptTest.scripted(kind, 50, 50, new byte[0][]);
      // Every side stands at 50,50, so each pair overlaps on the first tick.
      actor.health = 5;
      actor.level = 1;
      return actor;
   }

   /**
    * The ship's own shots, one a step while the part is in the field, each placed below the part
    * so that it flies up into it through the shell around it, until the part is down.
    */
   static void shootDown(Actor part) throws Exception
   {
      Game game = (Game)Actor.world;
      for(int i = 0; i < 400 && part.health > 0 && !part.removed; i++)
      {
         // A shot is fired only while the part lies below the top edge and wholly inside the
         // screen's width.
         if(part.body.posY >= 0 && part.body.posX >= 0 && part.body.posX + part.body.width <= game.width)
         {
            Actor shot = new Actor(game.shooter.spriteTemplates[5]);
            shot.parent = game.shooter;
            shot.placeAt(0, 0);
            // The shot is placed 16 pixels below the part's bottom centre.
            shot.alignAndPlace(part.body.posX + part.body.width / 2, part.body.posY + part.body.height + 16, 33, true);
            shot.register();
         }
         game.tickWorld();
      }
      // Down means health at or below 0, or removed from the world; the loop stops at 400 ticks
      // either way.
      assertTrue(part.health <= 0 || part.removed);
   }

   static void wreckSegments(Boss boss) throws Exception
   {
      for(int i = 0; i < 6; i++)
         shootDown(boss.segmentParts[i]);
      // tickUntil waits for stage -1 but also stops as soon as the boss is removed.
      tickUntil(boss, -1);
   }

   static Boss bossOf(int level) throws Exception
   {
      Game game = Harness.level(level);
      // One short of the map's full length at 24 per map row, so the next frame reaches the end,
      // where the boss appears.
      game.position = 24 * game.worldMap.mapHeight - 1;
      Harness.frames(1);
      assertEquals(level % 3, game.boss.bossKind);
      assertTrue(game.actors.contains(game.boss));
      return game.boss;
   }

   static void tickUntil(Boss boss, int stage) throws Exception
   {
      // Stops on removal, on the wanted stage or after 200 ticks, whichever comes first.
      for(int i = 0; i < 200 && !boss.removed && boss.stage != stage; i++)
         Actor.world.tickWorld();
   }

   @Test
   public void onlySideOneAndSideTwoHitEachOther() throws Exception
   {
      Game game = Harness.game();
      Actor player = side(1);
      Actor enemy = side(2);
      Actor other = side(2);
      Actor neutral = side(0);
      game.tickWorld();
      // The side-1 actor takes 1 from each side-2 actor, so 5 - 2 = 3. Each side-2 actor loses 1,
      // to the player only. Side 0 and same-side pairs take nothing.
      assertEquals(3, player.health);
      assertEquals(4, enemy.health);
      assertEquals(4, other.health);
      assertEquals(5, neutral.health);
   }

   @Test
   public void levelRunsBehindItsDialogThenBringsGroupsAndIslands() throws Exception
   {
      Game game = Harness.game();
      game.loadMap("player0.map", -1);
      game.shooter = new ShooterStage((byte)0, game.mapActors);
      game.shooter.kind = 1;
      game.chosenLevel = 4;
      // advance shows a mode-3 dialog holding the game as subScreen, and position stays 0 while
      // the dialog is up.
      game.advance();
      MenuScreen dialog = (MenuScreen)Harness.canvas.current;
      assertEquals(3, dialog.mode);
      assertSame(game, dialog.subScreen);
      Harness.frames(5);
      assertEquals(0, game.position);
      // Select is tapped until the dialog hands the screen back to the game.
      for(int i = 0; i < 300 && Harness.canvas.current != game; i++)
         Harness.tap(Harness.SELECT);
      assertSame(game, Harness.canvas.current);
      assertTrue(game.actors.contains(game.shooter));
      // The first group enters when position reaches triggers[0]; the second has not entered yet.
      for(int i = 0; i < 300 && !game.hasEntered(0); i++)
         Harness.frames(1);
      assertEquals(game.triggers[0], game.position);
      assertTrue(game.actors.contains(game.groups[0][0]));
      assertFalse(game.hasEntered(1));
      // Islands join the world map's actor list later, within 400 frames.
      for(int i = 0; i < 400 && game.worldMap.actors.size() == 0; i++)
         Harness.frames(1);
      assertTrue(game.worldMap.actors.size() > 0);
   }

   @Test
   public void aWholeGroupDownPaysItsBonusAndDropsItsPickup() throws Exception
   {
      Game game = Harness.level(0);
      ShooterStage ship = game.shooter;
      // One short of the first trigger, so one frame brings in group 0.
      game.position = game.triggers[0] - 1;
      Harness.frames(1);
      Actor[] group = game.groups[0];
      for(int i = 0; i < group.length; i++)
      {
         Actor shot = new Actor(ship.spriteTemplates[8]);
         shot.parent = ship;
         // Each ship shot destroys a member and pays 110, until the last one.
         group[i].onHit(shot);
         if(i < group.length - 1)
            assertEquals((i + 1) * 110, ship.score);
      }
      // The last kill also pays the group bonus, 100 per member times bonusValues[0]: for 4
      // members and a value of 2, that is 440 + 800 = 1240.
      assertEquals(group.length * 110 + group.length * 100 * game.bonusValues[0], ship.score);
      boolean dropped = false;
      for(int i = 0; i < game.actors.size(); i++)
      {
         Actor actor = (Actor)game.actors.elementAt(i);
         // The drop is a role-2 actor whose facing equals the group's spawn type.
         dropped |= actor.role == 2 && actor.facing == game.spawnTypes[0];
      }
      assertTrue(dropped);
   }

   @Test
   public void segmentBossDiesWhenItsSixPartsAreWrecked() throws Exception
   {
      Boss boss = bossOf(0);
      wreckSegments(boss);
      assertTrue(boss.removed);
   }

   @Test
   public void armedBossDiesOnceItsArmsPodAndCoreAreGone() throws Exception
   {
      Boss boss = bossOf(1);
      shootDown(boss.armSprites[0]);
      shootDown(boss.armSprites[1]);
      shootDown(boss.projectile);
      for(int i = 0; i < 20; i++)
         Actor.world.tickWorld();
      // With both arms and the projectile down, arm state 0 is 2 and the boss holds three
      // children. It lives until the third child is shot down too.
      assertEquals(2, boss.armStates[0]);
      assertEquals(3, boss.children.length);
      assertFalse(boss.removed);
      shootDown(boss.children[2]);
      tickUntil(boss, -1);
      assertTrue(boss.removed);
   }

   @Test
   public void threeFormBossChangesFormTwiceBeforeItDies() throws Exception
   {
      Boss boss = bossOf(2);
      shootDown(boss.armSprites[0]);
      shootDown(boss.armSprites[1]);
      // Once both arms are down the boss moves to stage 1 with its body visible. Each later form
      // is shot down through children[0].
      tickUntil(boss, 1);
      assertEquals(1, boss.stage);
      assertTrue(boss.body.visible);
      shootDown(boss.children[0]);
      tickUntil(boss, 2);
      assertEquals(2, boss.stage);
      shootDown(boss.children[0]);
      tickUntil(boss, -1);
      assertTrue(boss.removed);
   }

   @Test
   public void clearingALevelUnlocksTheNextAndShowsTheResults() throws Exception
   {
      // unlockedLevel is static, so it is set to 0 here before clearing level 0 raises it to 1.
      Game.unlockedLevel = 0;
      Boss boss = bossOf(0);
      Game game = (Game)Actor.world;
      wreckSegments(boss);
      Harness.frames(1);
      assertEquals(1, Game.unlockedLevel);
      MenuScreen results = (MenuScreen)Harness.canvas.current;
      assertEquals(4, results.mode);
      // The first row of the mode-4 results list shows the round score.
      assertEquals("" + game.shooter.roundScore, results.rowLabels[0]);
      Harness.tap(Harness.BACK);
      Harness.frames(1);
      SelectionScreen map = HubTest.selection(Harness.canvas.current, 1);
      // Back leads to the selection screen, where item 1 has no badge.
      assertNull(map.menuView.itemBadges[1]);
   }

   @Test
   public void theLastLifeLostEndsInGameOverAndTheMainMenu() throws Exception
   {
      Game game = Harness.level(0);
      ShooterStage ship = ShipTest.ready(game);
      // With lives at 0, one more death takes them to -1 and ends the game within 40 frames.
      ship.lives = 0;
      ShipTest.enemyAt(game, ShipTest.DIVER, ship);
      game.tickWorld();
      assertEquals(-1, ship.lives);
      for(int i = 0; i < 40 && Harness.canvas.current == game; i++)
         Harness.frames(1);
      MenuScreen over = (MenuScreen)Harness.canvas.current;
      assertEquals(2, over.mode);
      // The mode-2 menu lists getString(21) as its first item.
      assertEquals(Screen.getString(21), over.itemNames[0]);
      Harness.tap(Harness.BACK);
      Harness.frames(1);
      assertSame(game.menu, Harness.canvas.current);
      // Going back to the main menu leaves no actor in the world.
      assertEquals(0, game.actors.size());
   }

   @Test
   public void backPausesTheLevelUntilContinueOrQuit() throws Exception
   {
      Game game = Harness.level(0);
      Harness.frames(2);
      int position = game.position;
      Harness.tap(Harness.BACK);
      assertSame(game.pause, Harness.canvas.current);
      Harness.frames(5);
      // While the pause menu shows, frames leave the position unchanged; after continuing, one
      // frame adds 1.
      assertEquals(position, game.position);
      Harness.tap(Harness.SELECT);
      assertSame(game, Harness.canvas.current);
      Harness.frames(1);
      assertEquals(position + 1, game.position);
      Harness.tap(Harness.BACK);
      // Back, one row down, then select: the second pause item leads to the main menu.
      Harness.tap(HubTest.DOWN);
      Harness.tap(Harness.SELECT);
      Harness.frames(1);
      assertSame(game.menu, Harness.canvas.current);
   }
}
