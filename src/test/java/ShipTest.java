/*
 * Drives the player ship of level 0 through firing, shield, pickups, death and scoring. Keys go in
 * through the harness canvas, and enemies are placed right on the ship. ready ticks until the ship
 * reaches mode 0 and fails if that takes 50 ticks. count tallies registered actors by role and,
 * optionally, by parent; this is how shots (role 1) and drops (role 2) are found. enemyAt builds
 * an enemy from a map template at another actor's position, so the two collide on the next tick.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShipTest
{
   // the enemy bullet and the diver of level 0, after its boss's 25 templates
   static final int BULLET = 25;
   static final int DIVER = 27;

   /**
    * The ship of a level, flown in and under the player's control.
    */
   static ShooterStage ready(Game game) throws Exception
   {
      for(int i = 0; i < 50 && game.shooter.mode != 0; i++)
         game.tickWorld();
      assertEquals(0, game.shooter.mode);
      return game.shooter;
   }

   static int count(Game game, Actor parent, int role)
   {
      int count = 0;
      for(int i = 0; i < game.actors.size(); i++)
      {
         Actor actor = (Actor)game.actors.elementAt(i);
         // A null parent counts every actor of the role.
         if((parent == null || actor.parent == parent) && actor.role == role)
            count++;
      }
      return count;
   }

   static Actor enemyAt(Game game, int template, Actor target)
   {
      Actor enemy = new Actor(game.mapActors[template]);
      // Same fixed-point position as the target, so the next tick finds the overlap.
      enemy.placeAt(target.fixedX, target.fixedY);
      enemy.register();
      return enemy;
   }

   @Test
   public void gunFiresOneShotPerVolleyAndTheEscortsJoinFromPhaseTwo() throws Exception
   {
      Game game = Harness.level(0);
      ShooterStage ship = ready(game);
      // Key 5 stays down until the release at the end of the test.
      Harness.canvas.keyPressed(Canvas.KEY_NUM5);
      game.tickWorld();
      assertEquals(1, count(game, ship, 1));
      game.tickWorld();
      game.tickWorld();
      // Still one shot after two more ticks with the key held, so the gun fires by volley, not
      // every tick.
      assertEquals(1, count(game, ship, 1));
      ship.setPhase(3);
      game.tickWorld();
      // At phase 3 the next volley gives four shots.
      assertEquals(4, count(game, ship, 1));
      Harness.canvas.keyReleased(Canvas.KEY_NUM5);
   }

   @Test
   public void shieldRisesOnKeyZeroAbsorbsBulletsAndDrainsItsFuel() throws Exception
   {
      Game game = Harness.level(0);
      ShooterStage ship = ready(game);
      Harness.canvas.keyPressed(Canvas.KEY_NUM0);
      game.tickWorld();
      Harness.canvas.keyReleased(Canvas.KEY_NUM0);
      Harness.canvas.clearKeys();
      // The shield passes through state 2 and should reach state 1 within five ticks.
      assertEquals(2, ship.shieldState);
      for(int i = 0; i < 5 && ship.shieldState != 1; i++)
         game.tickWorld();
      assertEquals(1, ship.shieldState);

      // inside the shield, outside the ship's own box
      Actor bullet = enemyAt(game, BULLET, ship);
      bullet.placeAt(ship.fixedX, ship.fixedY - (14 << 10));
      game.tickWorld();
      // Lives stay at 2 and the bullet is removed. hitFlag marks the absorbed hit and is clear
      // again one frame later.
      assertEquals(2, ship.lives);
      assertFalse(game.actors.contains(bullet));
      assertTrue(ship.shield.hitFlag);
      Harness.frames(1);
      assertFalse(ship.shield.hitFlag);

      // Keeping the shield up for up to 60 ticks uses all the fuel, which moves the shield to
      // state 3.
      for(int i = 0; i < 60 && ship.shieldState == 1; i++)
         game.tickWorld();
      assertEquals(3, ship.shieldState);
      assertEquals(0, ship.fuel);
      for(int i = 0; i < 5 && ship.shieldState != 0; i++)
         game.tickWorld();
      // At state 0 the shield actor is gone. One more tick already refills some fuel, above 0 but
      // below 100.
      assertNull(ship.shield);
      game.tickWorld();
      assertTrue(ship.fuel > 0 && ship.fuel < 100);
   }

   @Test
   public void pickupsRaiseThePhasePayAtTheTopAndCountMedals() throws Exception
   {
      Game game = Harness.level(0);
      ShooterStage ship = ready(game);
      // spawnOrb with 0 raises the phase; with 1 it counts in killCount.
      Actor orb = ship.spawnOrb((byte)0);
      game.tickWorld();
      assertEquals(1, ship.phase);
      assertFalse(game.actors.contains(orb));
      ship.setPhase(3);
      ship.spawnOrb((byte)0);
      game.tickWorld();
      assertEquals(3, ship.phase);
      // At phase 3 the same pickup leaves the phase at 3 and pays 1000 instead.
      assertEquals(1000, ship.score);
      ship.spawnOrb((byte)1);
      game.tickWorld();
      assertEquals(1, ship.killCount);
      // each pickup leaves a spark that goes once its frames have run
      for(int i = 0; i < 5; i++)
         game.tickWorld();
      // A spark is recognised by sharing the frame array of game.sparkAnim; none may remain after
      // five ticks.
      for(int i = 0; i < game.actors.size(); i++)
         assertNotSame(game.sparkAnim.frames, ((Actor)game.actors.elementAt(i)).body.frames);
   }

   @Test
   public void deathCostsALifeDropsThePhaseAndRespawnsFlashing() throws Exception
   {
      Game game = Harness.level(0);
      ShooterStage ship = ready(game);
      ship.setPhase(2);
      // A diver placed on the ship kills it on the next tick.
      enemyAt(game, DIVER, ship);
      game.tickWorld();
      // Lives fall from 2 to 1, the ship enters mode 2, and the phase drops from 2 to 0.
      assertEquals(1, ship.lives);
      assertEquals(2, ship.mode);
      assertEquals(0, ship.phase);
      // A null parent counts role-2 actors anywhere in the world; the death leaves two of them.
      assertEquals(2, count(game, null, 2));

      for(int i = 0; i < 60 && ship.mode != 0; i++)
         game.tickWorld();
      assertEquals(0, ship.mode);
      // After respawning in mode 0 the ship flashes and sits wholly above the bottom edge. While
      // it flashes, a second diver costs no life.
      assertTrue(ship.flashing);
      assertTrue(ship.body.posY + ship.body.height < game.height);
      enemyAt(game, DIVER, ship);
      game.tickWorld();
      assertEquals(1, ship.lives);
   }

   @Test
   public void shotsPayDamageAndKillsToTheShipAndScoreNeverGoesNegative() throws Exception
   {
      Game game = Harness.level(0);
      ShooterStage ship = ready(game);
      // addScore stops at 0: 0 - 50 stays 0.
      ship.addScore(-50);
      assertEquals(0, ship.score);
      Actor enemy = enemyAt(game, DIVER, ship);
      enemy.placeAt(88 << 10, 60 << 10);
      // Ship template 8 is a shot. Making the ship its parent credits the ship with the damage and
      // the kill.
      Actor shot = new Actor(ship.spriteTemplates[8]);
      shot.parent = ship;
      shot.placeAt(enemy.fixedX, enemy.fixedY);
      shot.register();
      game.tickWorld();
      assertFalse(game.actors.contains(enemy));
      // The expected score is 2 * 5 + 100 = 110.
      assertEquals(2 * 5 + 100, ship.score);
      assertEquals(1, ship.killCount);
      Harness.frames(1);
      // scoreText is rebuilt on the next painted frame and ends with the new 110.
      assertTrue(game.scoreText.endsWith(" 110"));
   }
}
