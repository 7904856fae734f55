/*
 * Runs the hub and the level as one Screen: update first acts on a pending nextState request (1
 * rebuilds the main menu, 2 opens the system select), then, while playing, scrolls the map,
 * releases enemy groups at their scroll triggers, steps every actor and ends the level with a
 * results or game-over screen. loadMap fills mapActors with templates and, for a level, the group
 * tables that update reads. Actors join through addActor into actors and into one of three side
 * lists, which tickWorld uses to update them and test side 1 against side 2. advance needs
 * chosenLevel and shooter set first, and it sets playing, which gates both update and paint.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The hub and the world: the main menu and its sub-menus, the hand-over from the two selection
 * screens, the registered actors and the level that runs them.
 */
public final class Game extends Screen
{
   public static boolean scaled;
   public static boolean soundEnabled = true;
   public static boolean autoFire;
   // the highest level that can be chosen; clearing level n unlocks n + 1
   public static int unlockedLevel;

   // 1 enters the main menu and 2 the system select on the next update; 0 stays
   public int nextState;
   public MenuScreen menu;
   public MenuScreen options;
   public MenuScreen pause;

   /**
    * Registration order, which is also the update order in tickWorld and the overlap order within
    * a type in drawActors.
    */
   public Vector actors = new Vector();
   // the registered actors of each side: 0 neither, 1 the player's, 2 the enemies'
   public Vector[] sides = {new Vector(), new Vector(), new Vector()};
   /**
    * Templates of the most recent loadMap call; each call replaces this array.
    */
   public Actor[] mapActors;
   /**
    * Keeps the common.map templates, because later loadMap calls replace mapActors.
    */
   public Actor[] spriteTemplates;
   public Animation sparkAnim;
   /**
    * Empty until a level map is read, so update's group loop does nothing before then.
    */
   public Actor[][] groups = new Actor[0][];
   /**
    * triggers, entered, spawnTypes and bonusValues run parallel to groups and are indexed by
    * group.
    */
   public short[] triggers;
   public boolean[] entered;
   public byte[] spawnTypes;
   public byte[] bonusValues;
   public byte bossKind;
   public boolean aimLocked;
   /**
    * Set when the HUD texts must be rebuilt; paint rebuilds them and clears it.
    */
   public boolean dirty;

   public ShooterStage shooter;
   // the chosen level and the chosen ship
   public int chosenLevel;
   public int chosenShip;
   public WorldMap worldMap;
   public boolean playing;
   /**
    * Scroll counter, raised by one on each playing update and reset to 0 by advance.
    */
   public int position;
   public Boss boss;
   public String scoreText;
   public String livesText;

   public Game() throws Exception
   {
      Actor.world = this;
      // Records whether the screen differs from 176 x 208.
      scaled = this.width != 176 || this.height != 208;
      loadMap("common.map", -1);
      // common.map is loaded with level -1, so only templates are read and they are kept before a
      // level map replaces mapActors.
      this.spriteTemplates = this.mapActors;
      this.sparkAnim = new Animation("spark");
      this.worldMap = new WorldMap(this);
      // The first update then builds and shows the main menu.
      this.nextState = 1;
   }

   private static final String[] strings(int first, int count)
   {
      // Collects count strings with consecutive ids from first, so strings(9, 5) gives ids 9 to
      // 13.
      String[] texts = new String[count];
      for(int i = 0; i < count; i++)
         texts[i] = getString(first + i);
      return texts;
   }

   public final String[] getLevelNames()
   {
      return strings(0, 9);
   }

   public final void update() throws Exception
   {
      int state = this.nextState;
      // Cleared before acting so a request runs once; the results and game-over branches below can
      // set it again for a later update.
      this.nextState = 0;
      if(state == 1)
      {
         this.playing = false;
         clearWorld();
         MenuScreen.loadIntroResources();
         this.menu = new MenuScreen();
         // Five items: 0 starts, 1 options, 2 help, 3 about, 4 exit, as onCommand reads them.
         this.menu.setTextList(null, strings(9, 5), this);
         gameCanvas.show(this.menu);
         GameCanvas.playSound(1, -1);
      }
      else if(state == 2)
         new SelectionScreen(this, (byte)1, this);
      if(!this.playing)
         return;

      if(gameCanvas.isKeyDown(GameCanvas.keyBack))
      {
         gameCanvas.clearKeys();
         this.pause = new MenuScreen();
         this.pause.subScreen = this;
         this.pause.running = false;
         // Two items from strings 19 and 20; onCommand treats item 1 as a return to the main menu
         // and any other item as resume.
         this.pause.setTextList(null, strings(19, 2), this);
         this.pause.setReturn(this, gameCanvas);
         gameCanvas.show(this.pause);
         return;
      }
      // Pre-increment, so the first playing update scrolls to 1.
      this.worldMap.setScroll(++this.position);
      this.worldMap.update();
      for(int i = 0; i < this.groups.length; i++)
      {
         // Each group enters once, on the first update where position reaches its trigger; with
         // trigger 120 that is the 120th update after advance, and triggers 0 and 1 both fire on
         // the first.
         if(!this.entered[i] && this.position >= this.triggers[i])
         {
            this.entered[i] = true;
            for(int j = 0; j < this.groups[i].length; j++)
            {
               // Members start at the coordinates stored in the level map.
               this.groups[i][j].placeAt(this.groups[i][j].fixedX, this.groups[i][j].fixedY);
               this.groups[i][j].register();
            }
         }
      }
      tickWorld();

      // Spawns once the scroll reaches 24 times the map height, for example 1200 for a height of
      // 50; boss stays non-null afterwards, so it is built only once per level.
      if(this.boss == null && this.position >= 24 * this.worldMap.mapHeight)
      {
         this.boss = new Boss(this.bossKind, this.mapActors);
         this.boss.placeAt(0, 0);
         this.boss.register();
      }
      else if(this.boss != null && this.boss.removed)
      {
         this.playing = false;
         // Capped at 8, the last of the nine level names: clearing level 3 unlocks 4, clearing 8
         // keeps 8, and max keeps a higher unlock when an earlier level is replayed.
         unlockedLevel = Math.max(unlockedLevel, Math.min(this.chosenLevel + 1, 8));
         Sprite ship = this.shooter.body.frames[0][0];
         MenuScreen results = new MenuScreen();
         // Rows for strings 24, 25, 27 and 28 paired with round score, kills, shields and lives.
         results.setCaptionList(getString(22), getString(this.chosenLevel), new String[]
         {
            getString(24), getString(25), getString(27), getString(28)
         }, new String[]
         {
            "" + this.shooter.roundScore, "" + this.shooter.killCount, "" + this.shooter.shieldCount, "" + this.shooter.lives
         }, ship, new Sprite[]
         {
            this.spriteTemplates[9].body.frames[0][0], this.spriteTemplates[0].body.frames[0][0], this.sparkAnim.frames[0][0], ship
         }, this.spriteTemplates[0].body.frames[0][0], true, 0, this);
         results.setReturn(this, gameCanvas);
         // Once the results screen hands control back here, the next update opens the system
         // select.
         this.nextState = 2;
         gameCanvas.show(results);
      }
      // Game over needs lives below zero and the recover timer at 0.
      if(this.shooter.lives < 0 && this.shooter.recoverTimer == 0)
      {
         this.playing = false;
         MenuScreen over = new MenuScreen();
         over.setMessage(null, getString(21), 2, this);
         over.setReturn(this, gameCanvas);
         this.nextState = 1;
         gameCanvas.show(over);
      }
   }

   public final void onCommand(MenuScreen m, int id, String text, byte action) throws Exception
   {
      // Only action 0 is handled; other actions are ignored.
      if(action != 0)
         return;
      if(m == this.menu)
      {
         if(id == 0)
            new SelectionScreen(this, (byte)1, this);
         else if(id == 1)
         {
            this.options = new MenuScreen();
            this.options.setTextList(getString(14), strings(15, 2), this);
            this.options.setItemChecks(new boolean[]
            {
               soundEnabled, autoFire
            });
            this.options.setReturn(this.menu, gameCanvas);
            gameCanvas.show(this.options);
         }
         else if(id < 4)
         {
            // help (17) with the key names filled in, or about (18)
            MenuScreen box = new MenuScreen();
            // id + 15 selects string 17 for help (id 2) or 18 for about (id 3).
            box.setMessage(null, getStringFormatted(id + 15, true), 0, this);
            box.setReturn(this.menu, gameCanvas);
            gameCanvas.show(box);
         }
         else
         {
            MainMidlet midlet = MainMidlet.instance;
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
         }
      }
      else if(m == this.options)
      {
         // Both checks are read back on each action 0, and the menu music (sound 1) starts or
         // stops to match.
         soundEnabled = m.itemChecked[0];
         autoFire = m.itemChecked[1];
         if(soundEnabled)
            GameCanvas.playSound(1, -1);
         else
            GameCanvas.stopSound(1);
      }
      else if(m == this.pause)
      {
         // Item 1 makes the next update rebuild the main menu; either item shows this screen
         // again.
         if(id == 1)
            this.nextState = 1;
         gameCanvas.show(this);
      }
   }

   /**
    * Reads a template map: per template its sprite, stats, scripts and children. A level map
    * (level 0 or more) then holds its enemy groups, each with a scroll trigger, spawn type, bonus
    * and members, and the boss kind.
    */
   public final void loadMap(String name, int level) throws Exception
   {
      DataInputStream in = new DataInputStream(openResource(name));
      // Shares one Animation per sprite name among the templates of this call.
      Hashtable bodies = new Hashtable();
      // Template count is an unsigned byte, 0 to 255.
      this.mapActors = new Actor[in.readUnsignedByte()];
      // children and source are linked once every template is read, so they may come later
      byte[][] links = new byte[this.mapActors.length][];
      for(int i = 0; i < this.mapActors.length; i++)
      {
         Actor template = new Actor();
         String sprite = in.readUTF();
         if((template.body = (Animation)bodies.get(sprite)) == null)
            bodies.put(sprite, template.body = new Animation(sprite));
         template.kind = in.readByte();
         template.role = in.readByte();
         template.type = in.readByte();
         template.facing = in.readByte();
         template.animId = in.readByte();
         template.team = in.readByte();
         template.recyclable = in.readBoolean();
         template.health = in.readShort();
         template.level = in.readShort();
         template.bounceMask = in.readByte();
         template.extraShots = in.readByte();
         template.startFrame = in.readByte();
         int scripts = in.readByte();
         template.frameSequences = new byte[scripts][];
         template.nextFrames = new byte[scripts];
         template.loopFlags = new byte[scripts];
         for(int j = 0; j < scripts; j++)
         {
            in.readFully(template.frameSequences[j] = new byte[in.readByte()]);
            template.nextFrames[j] = in.readByte();
            template.loopFlags[j] = in.readByte();
         }
         // Child count plus one bytes: the child template indexes, then a source index where
         // negative means none. A count byte of 2 followed by 4, 7, -1 links templates 4 and 7 as
         // children and no source.
         in.readFully(links[i] = new byte[in.readByte() + 1]);
         this.mapActors[i] = template;
      }
      // Second pass, run only after every template exists, since links may point forward.
      for(int i = 0; i < links.length; i++)
      {
         int count = links[i].length - 1;
         this.mapActors[i].children = new Actor[count];
         for(int j = 0; j < count; j++)
            this.mapActors[i].children[j] = this.mapActors[links[i][j]];
         if(links[i][count] >= 0)
            this.mapActors[i].source = this.mapActors[links[i][count]];
      }

      // With level -1 the group tables and bossKind keep the values of the previous load.
      if(level >= 0)
      {
         int count = in.readByte();
         this.groups = new Actor[count][];
         this.triggers = new short[count];
         this.entered = new boolean[count];
         this.spawnTypes = new byte[count];
         this.bonusValues = new byte[count];
         for(int g = 0; g < count; g++)
         {
            this.triggers[g] = in.readShort();
            this.spawnTypes[g] = in.readByte();
            this.bonusValues[g] = in.readByte();
            this.groups[g] = new Actor[in.readByte()];
            for(int j = 0; j < this.groups[g].length; j++)
            {
               // Each member is a new Actor made from its template and tagged with its group
               // index.
               Actor member = new Actor(this.mapActors[in.readByte()]);
               member.ownerIndex = g;
               // Stored shifted left by 10, the same scale advance uses for placeAt(88 << 10, 240
               // << 10).
               member.fixedX = in.readShort() << 10;
               member.fixedY = in.readShort() << 10;
               this.groups[g][j] = member;
            }
         }
         this.bossKind = in.readByte();
      }
      in.close();
   }

   /**
    * The group has entered the field in full.
    */
   public final boolean hasEntered(int group)
   {
      return this.entered[group];
   }

   public final void addActor(Actor actor)
   {
      // Duplicates are ignored; kind picks the side list and must be 0 to 2.
      if(!this.actors.contains(actor))
      {
         this.actors.addElement(actor);
         this.sides[actor.kind].addElement(actor);
      }
   }

   public final void removeActor(Actor actor)
   {
      // Removed from every side list, so this does not depend on the actor's kind.
      this.actors.removeElement(actor);
      for(int i = 0; i < this.sides.length; i++)
         this.sides[i].removeElement(actor);
   }

   public final void clearWorld()
   {
      this.actors.removeAllElements();
      for(int i = 0; i < this.sides.length; i++)
         this.sides[i].removeAllElements();
   }

   public final void back()
   {
      clearWorld();
   }

   /**
    * One world step: every actor's update, then each actor of side 1 against each of side 2.
    */
   public final void tickWorld() throws Exception
   {
      // Works on a snapshot so updates may add or remove actors; the contains check skips any
      // removed earlier in this step, and new ones wait for the next step.
      Actor[] list = new Actor[this.actors.size()];
      this.actors.copyInto(list);
      for(int i = 0; i < list.length; i++)
      {
         if(this.actors.contains(list[i]))
            list[i].update();
      }
      Actor[] players = new Actor[this.sides[1].size()];
      this.sides[1].copyInto(players);
      Actor[] enemies = new Actor[this.sides[2].size()];
      this.sides[2].copyInto(enemies);
      for(int i = 0; i < players.length; i++)
      {
         for(int j = 0; j < enemies.length; j++)
         {
            // Rechecked per pair so an actor removed by an earlier hit takes no more; each hit
            // calls onHit on both actors.
            if(this.actors.contains(players[i]) && this.actors.contains(enemies[j]) && players[i].body.collidesWith(enemies[j].body, false))
            {
               players[i].onHit(enemies[j]);
               enemies[j].onHit(players[i]);
            }
         }
      }
   }

   /**
    * Starts the chosen level with the chosen ship, behind the level's story dialog.
    */
   public final void advance() throws Exception
   {
      int level = this.chosenLevel;
      clearWorld();
      this.worldMap.load(level);
      // For level 1 this reads "level1.map".
      loadMap(new StringBuffer().append("level").append(level).append(".map").toString(), level);
      this.position = 0;
      this.worldMap.setScroll(0);
      this.boss = null;
      this.shooter.reset(false);
      this.shooter.firing = false;
      // Uses the shooter's own template 1, not this screen's.
      this.shooter.copyAnimation(this.shooter.spriteTemplates[1]);
      this.shooter.placeAt(88 << 10, 240 << 10);
      this.shooter.register();
      // Forces the HUD texts to be built on the first paint.
      this.dirty = true;
      this.playing = true;

      MenuScreen dialog = new MenuScreen();
      dialog.subScreen = this;
      dialog.setReturn(this, gameCanvas);
      // Story text is string 52 + level.
      dialog.setDialog(getString(52 + level), this.width, this);
      dialog.setPosition(0, this.height, 36);
      gameCanvas.show(dialog);
   }

   /**
    * Draws the registered actors, lower types first.
    */
   public final void drawActors(Graphics g)
   {
      // One pass per type 0 to 6, so a lower type is drawn beneath; within a type, registration
      // order decides.
      for(int layer = 0; layer < 7; layer++)
      {
         for(int i = 0; i < this.actors.size(); i++)
         {
            Actor actor = (Actor)this.actors.elementAt(i);
            if(actor.type == layer)
               actor.draw(g);
         }
      }
   }

   /**
    * The ship select's preview field at (x, y), w x h: lines that scroll down by scroll * a / b,
    * opened from the middle as reveal counts up to 20.
    */
   public final void drawPreview(Graphics g, int w, int x, int h, int y, int reveal, int scroll, int a, int b)
   {
      // With h 100 and reveal 5, 25 rows show, clipped from y + 37. Lines start at scroll * a / b
      // mod 16 minus 16, so scroll 10, a 3, b 2 gives 15 and a first line at y - 1, then one every
      // 16.
      int shown = h * reveal / 20;
      g.setClip(x, y + (h - shown) / 2, w, shown);
      g.setColor(277572);
      g.fillRect(x, y, w, h);
      g.setColor(39091);
      for(int lineY = y + scroll * a / b % 16 - 16; lineY < y + h; lineY += 16)
         g.drawLine(x, lineY, x + w, lineY);
      // Restores the full-screen clip for later drawing.
      g.setClip(0, 0, this.width, this.height);
   }

   /**
    * The dialog portrait seen through a clip that grows from its bottom edge over steps frames
    * (closing 0), or shrinks back (closing 1).
    */
   public static final void drawDialogFrame(Graphics g, int effect, int step, int steps, int closing, Sprite image, int x, int y, int w, int h)
   {
      // With h 40, step 10 and steps 40, 10 rows show while opening and 30 while closing.
      int shown = h * step / steps;
      if(closing == 1)
         shown = h - shown;
      g.setClip(x, y + h - shown, w, shown);
      image.draw(g, x, y, 20);
   }

   public final void paint(Graphics g)
   {
      // Outside a level only a black screen is painted.
      if(!this.playing)
      {
         g.setColor(0);
         g.fillRect(0, 0, this.width, this.height);
         return;
      }
      this.worldMap.paint(g);
      drawActors(g);
      if(this.dirty)
      {
         this.scoreText = new StringBuffer().append(getString(24)).append(" ").append(this.shooter.score).toString();
         // Lives shown no lower than 0, since game over is reached below zero.
         this.livesText = new StringBuffer().append(getString(28)).append(" ").append(Math.max(0, this.shooter.lives)).toString();
         this.dirty = false;
      }
      g.setFont(GameCanvas.font);
      g.setColor(16777215);
      GameCanvas.drawText(g, this.scoreText, 2, 2, 20);
      GameCanvas.drawText(g, this.livesText, this.width - 2, 2, 24);
      g.setColor(3924991);
      // Fuel 400 spans the screen width; on a 176-pixel screen fuel 200 draws 88 pixels.
      g.fillRect(2, 4 + GameCanvas.fontHeight, this.shooter.fuel * this.width / 400, 3);
   }
}
