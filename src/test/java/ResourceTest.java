/*
 * Loads every strings file, map, sprite sheet and image the game names, and checks the counts each
 * one is expected to yield. It also checks that a sheet cut into more than 127 tiles can paint its
 * last frame. collectSteps walks an actor template tree so the level loop can assert that each of
 * the nine script step types appears somewhere in each level's groups. Each test starts the
 * harness before it loads anything.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ResourceTest
{
   /**
    * Names passed to the Sprite constructor; each must load with a positive width.
    */
   static final String[] IMAGES = {"logo", "intro_bg", "intro_planet", "locked", "shadow0", "shadow1", "shadow2",
      "shadow_satellite", "player_name0", "player_name1", "player_name2", "dialog0", "dialog1", "dialog2", "dialog3",
      "dialog4", "e1_bg", "e2_bg", "e3_bg"};
   /**
    * Names passed to the Animation constructor; each must have a non-empty first frame.
    */
   static final String[] SPRITES = {"tooltips", "tooltips_panel", "panel_border", "arrows", "ui", "ui2", "char_panel",
      "planet_cursor", "planets", "island0", "island1", "spark"};

   /**
    * Marks the step types of the template's scripts, its children's and those of what it spawns.
    */
   static void collectSteps(Actor template, boolean[] used)
   {
      for(int i = 0; i < template.frameSequences.length; i++)
      {
         byte[] step = template.frameSequences[i];
         // The first byte of a step is its type and indexes used directly, so every type must be
         // below the array's length, nine here.
         used[step[0]] = true;
         // Type 3 names a template in byte 9 of the step; recursing into it also counts the steps
         // of the actors it spawns.
         if(step[0] == 3)
            collectSteps(template.templates[step[9]], used);
      }
      for(int i = 0; i < template.children.length; i++)
         collectSteps(template.children[i], used);
   }

   @Test
   public void everyStringsFileMapSpriteAndImageTheGameNamesLoads() throws Exception
   {
      Harness.start();
      // Both language files are expected to yield 70 strings.
      assertEquals(70, Screen.loadStrings("de.dat"));
      assertEquals(70, Screen.loadStrings("en.dat"));
      Game game = new Game();
      assertEquals(10, game.spriteTemplates.length);
      for(int i = 0; i < 3; i++)
      {
         game.loadMap("player" + i + ".map", -1);
         assertEquals(16, game.mapActors.length);
      }
      // Template index for each of the three boss kinds; the map must hold more actors than that
      // index, so the boss template exists.
      int[] bossTemplates = {25, 14, 27};
      for(int level = 0; level < 9; level++)
      {
         game.loadMap("level" + level + ".map", level);
         // Levels cycle through the three boss kinds: level 4 gives 4 % 3 = 1.
         assertEquals(level % 3, game.bossKind);
         assertTrue(game.mapActors.length > bossTemplates[game.bossKind]);
         // One flag for each step type 0 to 8, gathered over all groups of the level.
         boolean[] used = new boolean[9];
         for(int g = 0; g < game.groups.length; g++)
         {
            for(int m = 0; m < game.groups[g].length; m++)
               collectSteps(game.groups[g][m], used);
         }
         for(int step = 0; step < 9; step++)
            assertTrue("step " + step + " in level " + level, used[step]);
         game.worldMap.load(level);
         assertTrue(game.worldMap.islandTypes.length > 0);
         assertNotNull(game.worldMap.tileLayer);
      }
      for(int i = 0; i < IMAGES.length; i++)
         assertTrue(new Sprite(IMAGES[i]).width > 0);
      for(int i = 0; i < SPRITES.length; i++)
         assertTrue(new Animation(SPRITES[i]).frames[0].length > 0);
   }

   @Test
   public void aSheetCutIntoMoreThan127TilesPlaysItsLastFrames() throws Exception
   {
      Harness.start();
      Animation tiles = new Animation(new Sprite("intro_bg"), 16, 16);
      // A 16 by 16 cut of intro_bg gives 143 frames.
      assertEquals(143, tiles.sequence.length);
      // Frame 142 is too large for a signed byte, and painting it must not throw.
      tiles.frameIndex = 142;
      tiles.paint(Harness.screen.getGraphics(), 0, 0);
   }
}
