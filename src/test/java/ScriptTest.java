/*
 * Runs hand-built script steps on actors and checks what each step type does to position, heading,
 * speed, timers, children and spawned units. step encodes a step's fields as big-endian bytes
 * through DataOutputStream. scripted wraps a list of steps into an actor whose next-step table
 * chains them in order and ends with -1. The tests then drive the world with tickWorld and read
 * the actor's fields. Harness.game must run first, so that Actor.world and its sprite templates
 * exist.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ScriptTest
{
   /**
    * A script step: each value is written as a short where the format says h, else as a byte.
    */
   static byte[] step(String format, int[] values) throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The format needs a character for each value, or charAt throws; a value too wide for its
      // slot keeps only its low 8 or 16 bits.
      for(int i = 0; i < values.length; i++)
      {
         if(format.charAt(i) == 'h')
            out.writeShort(values[i]);
         else
            out.writeByte(values[i]);
      }
      return bytes.toByteArray();
   }

   /**
    * An actor of the given side and role 0 running the steps in a chain, placed at (x, y) and registered.
    */
   static Actor scripted(int kind, int x, int y, byte[][] steps)
   {
      // The script fields set below replace whatever the constructor took from template 9.
      Actor actor = new Actor(Actor.world.spriteTemplates[9]);
      actor.kind = (byte)kind;
      actor.role = 0;
      actor.templates = Actor.world.spriteTemplates;
      actor.frameSequences = steps;
      actor.nextFrames = new byte[steps.length];
      actor.loopFlags = new byte[steps.length];
      for(int i = 0; i < steps.length; i++)
         actor.nextFrames[i] = (byte)(i + 1 < steps.length ? i + 1 : -1);
      // An empty list starts at -1, so no step runs.
      actor.startFrame = steps.length > 0 ? 0 : -1;
      // Coordinates are fixed point with 10 fraction bits, so 88 becomes 88 * 1024 = 90112.
      actor.placeAt(x << 10, y << 10);
      // Registering puts the actor in the world's actor list, which the tests search and tick.
      actor.register();
      return actor;
   }

   @Test
   public void stepsThatFinishAtOnceRunInOneChain() throws Exception
   {
      Game game = Harness.game();
      Actor child = new Actor(game.spriteTemplates[1]);
      Actor actor = new Actor(game.spriteTemplates[9]);
      actor.addChild(child);
      child.register();
      // Per the assertions below: type 0 sets the draw offset to 5,7 over 0 frames; type 1 sets
      // heading 90 and speed 2048; type 2 marks the actor temporary with repeat count 1 and a
      // delay and timer of 4; type 7 drops the children; type 8 moves the actor to 20,30.
      actor.frameSequences = new byte[][]
      {
         step("bhhbb", new int[] {0, 5, 7, 0, 0}), step("bhhhb", new int[] {1, 90, 0, 2048, 0}),
         step("bbbbbb", new int[] {2, 0, 1, 4, 1, 0}), step("bb", new int[] {7, 0}), step("bhhhb", new int[] {8, 20, 30, 0, 0})
      };
      actor.nextFrames = new byte[] {1, 2, 3, 4, -1};
      actor.loopFlags = new byte[5];
      actor.startFrame = 0;
      // placeAt alone runs the chain: every step here finishes without waiting, so all five have
      // applied before any tick and frame is already -1.
      actor.placeAt(88 << 10, 100 << 10);

      assertEquals(-1, actor.frame);
      assertEquals(5, actor.drawX);
      assertEquals(7, actor.drawY);
      assertEquals(90, actor.angle);
      assertEquals(2048, actor.speed);
      assertTrue(actor.temporary);
      assertEquals(1, actor.repeatCount);
      assertEquals(4, actor.repeatDelay);
      assertEquals(4, actor.timer);
      // Step 7 removes the child both from the children array and from the world's actor list.
      assertEquals(0, actor.children.length);
      assertFalse(game.actors.contains(child));
      assertEquals(20 << 10, actor.fixedX);
      assertEquals(30 << 10, actor.fixedY);
   }

   @Test
   public void stepsOverTimeTurnMoveWaitSwayAndApproach() throws Exception
   {
      Harness.game();
      Actor actor = scripted(0, 88, 100, new byte[][]
      {
         step("bhhhb", new int[] {1, 340, 0, 0, 0}), step("bhhhb", new int[] {1, 0, 20, -1, 0}),
         step("bhhbb", new int[] {0, 10, 0, 4, 0}), step("bh", new int[] {6, 3}),
         step("bhhhhh", new int[] {5, 1, 0, 0, 90, 1}), step("bhhhb", new int[] {8, 40, 150, 4096, 2})
      });
      assertEquals(340, actor.angle);
      Actor.world.tickWorld();
      // 340 + 20 wraps to 0, the target
      assertEquals(0, actor.angle);
      assertEquals(2, actor.frame);
      for(int i = 0; i < 4; i++)
         Actor.world.tickWorld();
      // The draw offset moves two a tick toward 10 over four frames, sitting at 8 here. The next
      // tick lands it on exactly 10 and moves the chain on to step 3.
      assertEquals(8, actor.drawX);
      Actor.world.tickWorld();
      assertEquals(10, actor.drawX);
      assertEquals(3, actor.frame);
      for(int i = 0; i < 3; i++)
         Actor.world.tickWorld();
      // The type 6 step holds the chain for three ticks before step 4 starts.
      assertEquals(4, actor.frame);
      Actor.world.tickWorld();
      // The type 5 step shifts the draw offset away from 10 as soon as it runs.
      assertTrue(actor.drawX != 10);
      // The approach step ends by itself; 200 ticks is only a cap.
      for(int i = 0; i < 200 && actor.frame != -1; i++)
         Actor.world.tickWorld();
      // Once the chain ends, the offset is back at 10, the actor sits exactly on 40,150 and its
      // speed is 0.
      assertEquals(10, actor.drawX);
      assertEquals(40 << 10, actor.fixedX);
      assertEquals(150 << 10, actor.fixedY);
      assertEquals(0, actor.speed);
   }

   @Test
   public void moveAndOrbitShorterThanTheirFrameCountsStillFinish() throws Exception
   {
      Harness.game();
      // Step 0 asks for 3 pixels over 4 frames, fewer pixels than frames, so a per-tick integer
      // share would be 3 / 4 = 0. The test still expects both steps to end within ten ticks, with
      // the offset at 3 and speed 3.
      Actor actor = scripted(0, 88, 100, new byte[][]
      {
         step("bhhbb", new int[] {0, 3, 0, 4, 0}), step("bhhhb", new int[] {1, 0, 0, 3, 4})
      });
      for(int i = 0; i < 10 && actor.frame != -1; i++)
         Actor.world.tickWorld();
      assertEquals(-1, actor.frame);
      assertEquals(3, actor.drawX);
      assertEquals(3, actor.speed);
   }

   @Test
   public void spawnFansABurstOrOneUnitPerInterval() throws Exception
   {
      Game game = Harness.game();
      // Both spawners use type 3 from template 1. The burst fires three units at 2048 from angle
      // 150, 30 apart, with interval 0. The paced one fires two units at 1024 with interval 2.
      Actor burst = scripted(2, 88, 60, new byte[][] {step("bhhhhbhbbhb", new int[] {3, 150, 30, 3, 0, 1, 2048, 1, 0, 0, 0})});
      Actor paced = scripted(2, 40, 60, new byte[][] {step("bhhhhbhbbhb", new int[] {3, 0, 0, 2, 2, 1, 1024, 1, 0, 0, 0})});
      game.tickWorld();
      assertEquals(-1, burst.frame);
      int[] angles = new int[4];
      int count = 0;
      for(int i = 0; i < game.actors.size(); i++)
      {
         Actor a = (Actor)game.actors.elementAt(i);
         if(a.parent == burst)
         {
            assertEquals(2048, a.speed);
            angles[count++] = a.angle;
         }
         // With interval 2, the paced spawner has made nothing after the first tick.
         assertTrue(a.parent != paced);
      }
      assertEquals(3, count);
      // Only the sum is checked, so the order of the units in the actor list does not matter: 150
      // + 180 + 210 = 540.
      assertEquals(150 + 180 + 210, angles[0] + angles[1] + angles[2]);
      game.tickWorld();
      game.tickWorld();
      game.tickWorld();
      game.tickWorld();
      count = 0;
      for(int i = 0; i < game.actors.size(); i++)
      {
         if(((Actor)game.actors.elementAt(i)).parent == paced)
            count++;
      }
      // Four more ticks give the paced spawner its two units, and its step ends.
      assertEquals(2, count);
      assertEquals(-1, paced.frame);
   }

   @Test
   public void targetingPicksTheNearestShipOfTheOtherSideAndHoldsItsHeading() throws Exception
   {
      Game game = Harness.game();
      Actor far = scripted(1, 10, 60, new byte[0][]);
      Actor bullet = scripted(1, 80, 60, new byte[0][]);
      // Role 1 makes this side-1 actor a bullet. Targeting skips it even though it is nearest, 20
      // away.
      bullet.role = 1;
      Actor near = scripted(1, 50, 60, new byte[0][]);
      Actor hunter = scripted(2, 100, 60, new byte[][]
      {
         step("bhhhb", new int[] {1, 90, 0, 0, 0}), step("bhhh", new int[] {4, -1, 10, 0})
      });
      // The type 4 step is already active once the hunter registers. It chose near, 50 away, over
      // far, 90 away.
      ScriptAction targeting = hunter.activeBehaviors[0];
      assertSame(near, targeting.target);
      // the target lies straight at heading 90, so the heading stays there
      game.tickWorld();
      assertEquals(90, hunter.angle);
      game.tickWorld();
      assertEquals(90, hunter.angle);
      // Once the target is destroyed the step ends, and with it the chain, although far is still
      // alive.
      near.destroy();
      game.tickWorld();
      assertEquals(-1, hunter.frame);
      assertNotNull(far);
   }
}
