/*
 * Loads and draws a scrolling background: a tile image repeated over the screen, a byte grid read
 * from a .map resource, and islands that become actors as the scroll brings them into view. load
 * maps the level to an episode and reloads the images only when the episode changes, then reads
 * the grid, skips a block of four-byte records and reads island types and positions. Each frame
 * setScroll records the scroll and its change, update spawns islands and moves them by that
 * change, dropping those below the screen, and paint tiles the background with a per-episode
 * parallax rate before drawing the actors. reset clears everything so the next load reloads the
 * images.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WorldMap
{
   public Vector actors;

   public Game game;

   /**
    * Holds the episode whose images are loaded, not the level; -1 means none and forces the next
    * load to reload them.
    */
   public int currentLevel = -1;

   public Sprite tileLayer;

   /**
    * Indexed [x][y] and read column by column.
    */
   public byte[][] mapTiles;

   public int mapWidth;

   public int mapHeight;

   public int phase;

   public Animation[] islands;

   public short[][] islandPositions;

   public byte[] islandTypes;

   /**
    * Set by setScroll; scrollDelta is its change since the previous call and sets how far actors
    * move in update.
    */
   public int scroll;

   public int scrollDelta;

   public WorldMap(Game game)
   {
      this.actors = new Vector();

      this.game = game;
   }

   public final void load(int level) throws Exception
   {
      DataInputStream in = null;

      // the first nine levels share one background per three levels
      int episode;
      if(level < 9)
         episode = level / 3 + 1;
      else
         level = (episode = level - 9 + 1) * 3 - 1;

      this.islandPositions = null;
      this.islandTypes = null;
      this.actors = new Vector();
      this.mapTiles = null;

      if(episode != this.currentLevel)
      {
         this.tileLayer = null;
         this.islands = null;

         this.tileLayer = new Sprite(new StringBuffer().append("e").append(episode).append("_bg").toString());
         this.islands = new Animation[2];

         this.islands[0] = new Animation("island0");
         this.islands[1] = new Animation("island1");

         this.currentLevel = episode;
      }
      in = new DataInputStream(Screen.openResource(new StringBuffer().append("bg").append(level).append(".map").toString()));
      this.mapWidth = in.readInt();

      this.mapHeight = in.readInt();

      this.mapTiles = new byte[this.mapWidth][this.mapHeight];

      for(int i = 0; i < this.mapWidth; i++)
         for(int j = 0; j < this.mapHeight; j++)
         {
            this.mapTiles[i][j] = in.readByte();
         }

      // A block of four-byte records, preceded by its count, is skipped. Island records follow: a
      // type byte, then x and y shorts. Types index islands, so only 0 and 1 are valid.
      in.skipBytes(in.readInt() * 4);

      int islandCount = in.readInt();
      this.islandPositions = new short[islandCount][2];

      this.islandTypes = new byte[islandCount];

      for(int i = 0; i < islandCount; i++)
      {
         this.islandTypes[i] = in.readByte();

         this.islandPositions[i][0] = in.readShort();

         this.islandPositions[i][1] = in.readShort();
      }

      in.close();
   }

   public final byte getLayer()
   {
      return 1;
   }

   public final void update() throws Exception
   {
      int k;

      for(k = 0; k < this.islandTypes.length; ++k)
      {
         Animation template = this.islands[this.islandTypes[k]];
         // an island becomes an actor once it scrolls into view
         if(this.islandPositions[k] != null && this.islandPositions[k][1] + template.height >= -this.scroll)
         {
            Actor island;
            (island = new Actor()).body = new Animation(template);
            island.type = this.islandTypes[k];

            // placeAt takes the center shifted left by 10; y adds the current scroll so the island
            // appears where the map places it on screen.
            island.placeAt(this.islandPositions[k][0] + island.body.width / 2 << 10, this.islandPositions[k][1] + this.scroll + island.body.height / 2 << 10);
            this.actors.addElement(island);

            // Nulling the position marks the island as spawned, so each one is added only once per
            // load.
            this.islandPositions[k] = null;
         }
      }

      for(k = 0; k < this.actors.size(); ++k)
      {
         Actor actor = (Actor)this.actors.elementAt(k);
         int speed = this.scrollDelta << 10;

         // islands move slower than the scroll for a parallax effect
         if(actor.type == 0)
         {
            speed /= 2;
         }
         else if(actor.type == 1)
         {
            speed /= 4;
         }

         actor.moveBody(actor.fixedX, actor.fixedY + speed, false);

         if(actor.body.posY >= this.game.height)
         {
            this.actors.removeElement(actor);

            // Stepping back after a removal keeps the element that moved into slot k from being
            // skipped.
            k--;
         }
      }
   }

   public final boolean canPass(int index)
   {
      return false;
   }

   public final void setScroll(int position)
   {
      int previous = this.scroll;

      // With mapHeight 10, position 100 gives scroll -140; a later 102 gives -138 and a delta of
      // 2.
      this.scroll = position - 24 * this.mapHeight;

      this.scrollDelta = this.scroll - previous;
   }

   public final void paint(Graphics g)
   {
      int offset = this.scroll;
      int x = 0;
      int tileWidth = this.tileLayer.width;
      int tileHeight = this.tileLayer.height;
      // One row more than the screen needs, plus one for any remainder, so tiles still reach the
      // bottom after startY shifts them up by up to one tile.
      int rows = this.game.height / tileHeight + 1;
      if(this.game.height % tileHeight != 0)
         ++rows;

      int columns = this.game.width / tileWidth;
      if(this.game.width % tileWidth != 0)
         ++columns;

      // When scaled, the scroll is stretched by the ratio of the real height to 208.
      if(Game.scaled)
         offset = offset * this.game.height / 208;

      int startY;
      if(this.currentLevel == 1)
         startY = offset / 10 % tileHeight;
      else if(this.currentLevel == 2)
         startY = (offset + (offset + this.phase) / 3) % tileHeight;
      else
         startY = offset / 3 % tileHeight;

      // Keeps the first row at or above the top edge: with tileHeight 64 and offset 150 in episode
      // 3, 150 / 3 % 64 = 50 becomes -14.
      if(startY > 0)
         startY -= tileHeight;

      for(int column = 0; column < columns; column++)
      {
         int y = startY;

         for(int row = 0; row < rows; row++)
         {
            this.tileLayer.draw(g, x, y);

            y += tileHeight;
         }

         x += tileWidth;
      }

      for(int k = 0; k < this.actors.size(); ++k)
      {
         Actor actor = (Actor)this.actors.elementAt(k);

         actor.draw(g);
      }
   }

   public final void reset()
   {
      this.currentLevel = -1;

      this.tileLayer = null;

      this.mapTiles = null;

      this.islands = null;

      this.islandPositions = null;

      this.islandTypes = null;

      this.actors = new Vector();
   }
}
