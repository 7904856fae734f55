/*
 * Holds frame images for one or more colour variants, along with frame sequences, per-frame
 * attachment offsets and optional collision boxes, and draws and hit-tests the current frame.
 * loadSprite reads a .sprite resource in one forward pass: a header with the colour count, frame
 * count and tile size, then a table that maps each frame to a tile, a palette flag, the sequences,
 * the offsets and the boxes. The current frame is always sequence[frameIndex] masked with 255, so
 * getOffset, collidesWith and the paint methods agree on which frame number is showing. nextFrame,
 * setFrame, setSequence, selectSequence and setDirection move that position. Other constructors
 * cut a sheet into tiles, share another Animation's arrays, or back a text label built by create.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Animation {
   public Sprite[][] frames;  // animation frames: [colorIdx][frameIdx] = Sprite
   public int frameIndex;  // current frame within sequence
   public int posX;  // draw position (top-left corner)
   public int posY;  // draw position (top-left corner)
   /**
    * When false, paintFrame draws nothing, but collidesWith still tests the animation.
    */
   public boolean visible;
   /**
    * Tile width in pixels. loadSprite reads it from a single byte, so it ranges from 0 to 255. It
    * is also the collision width when there are no boxes.
    */
   public int width;
   public int height;
   public byte[] sequence;  // current frame sequence: active animation sequence
   public byte[][] collisionBoxes;  // collision boxes: [frameIndex][x,y,w,h] or null (uses width/height)
   public byte[][][] sequences;  // animation sequences: [actionIdx][direction][frameSteps], single-element in Sprite/static modes
   public int currentSequence;  // index into sequences[] of the currently active sequence
   public byte[][][] frameOffsets;  // frame offsets: [offsetIdx][frameIdx][x,y,flags], null if the file has none
   public String text;  // text content (when loaded as text, not sprite)
   /**
    * Passed to GameCanvas.drawText as its style argument; only create sets it.
    */
   public int palette;

   /**
    * Loads everything from the resource filename + ".sprite". The same base name is used for the
    * per-colour sheet images.
    */
   public Animation(String filename) throws Exception {
      this.visible = true;
      this.sequences = null;
      this.currentSequence = 0;
      this.frameOffsets = null;
      this.collisionBoxes = null;
      this.loadSprite(filename, 0);
   }

   /**
    * The stream has no section markers, so every section has to be consumed in exactly the order
    * written. The counts read from the header decide how many bytes each later section takes.
    */
   private final void loadSprite(String filename, int lang) throws Exception {
      // reads binary .sprite format: header, frame mapping, palette, sequences, offsets, collision boxes
      InputStream dis = Screen.openResource(filename + ".sprite");
      // Stored as the count minus one, so a header byte of 0 means one colour variant.
      int numColors = dis.read() + 1;
      // One byte, so a file holds at most 255 frames.
      int spriteCount = dis.read();
      this.width = dis.read();
      this.height = dis.read();
      this.frames = new Sprite[numColors][spriteCount];
      // Raw tiles in sheet order. frames is filled from these further down through the mapping
      // table.
      Sprite[][] loaded = new Sprite[numColors][spriteCount];

      try {
         Sprite[] loadedImages = new Sprite[numColors];

         for(int j = 0; j < numColors; ++j) {
            // Loads one whole sheet for each colour. If any sheet fails to load, the catch below
            // loads the frames as separate images.
            loadedImages[j] = new Sprite(filename, j);
         }

         // The tile grid comes from colour 0's sheet. For example, a 64x32 sheet with 16x16 tiles
         // gives w=4 and h=2, and idx then runs row by row from 0 to 7.
         int w = loadedImages[0].width / this.width;
         int h = loadedImages[0].height / this.height;
         int idx = 0;

         for(int y = 0; y < h; ++y) {
            for(int x = 0; x < w; ++x) {
               for(int c = 0; c < numColors; ++c) {
                  loaded[c][idx] = new Sprite(loadedImages[c], x, y, this.width, this.height);
               }

               ++idx;
            }
         }
      } catch (Exception e) {
         // fall back to one image file per sprite
         int color = 0;
         int k = 0;

         try {
            for(; k < spriteCount; ++k) {
               for(color = 0; color < numColors; ++color) {
                  // Loads the image named filename_k, for example "hero_3", once per colour index.
                  loaded[color][k] = new Sprite(new StringBuffer().append(filename).append("_").append(k).toString(), color);
               }
            }
         } catch (Exception e1) {
            // Logs the failing frame and colour and carries on. Slots not yet loaded stay null and
            // are reported by the checks below.
            System.out.println((new StringBuffer()).append(e1.toString()).append(" when load/repalletise png ").append(filename).append("_").append(k).append(" color ").append(color).toString());
         }
      }

      // map sprite data

      for(int k = 0; k < spriteCount; ++k) {
         // Each frame reads a source tile index and a second byte that is passed straight to the
         // Sprite constructor. Several frames may therefore reuse one tile.
         int spriteIndex = dis.read();
         int r = dis.read();

         for(int c = 0; c < numColors; ++c) {
            if (this.frames == null) {
               System.out.println("sprite imagesl");
            }

            if (this.frames[c] == null) {
               System.out.println("sprite images[color]");
            }

            if (loaded[c] == null) {
               System.out.println("loaded images[color]");
            }

            if (loaded[c][spriteIndex] == null) {
               System.out.println("loadedImages[color][spriteIndex]");
            }

            this.frames[c][k] = new Sprite(loaded[c][spriteIndex], r);
         }
      }

      // Any nonzero value makes every frame of every colour go through applyPalette with that
      // count.
      int numPal = dis.read();
      if (numPal > 0) {
         for(int k = 0; k < spriteCount; ++k) {
            for(int c = 0; c < numColors; ++c) {
               this.frames[c][k].applyPalette(numPal, this.width, this.height);
            }
         }
      }

      int numSequences = dis.read();
      if (numSequences > 0) {
         this.sequences = new byte[numSequences][][];

         // sequences loading loop

         for(int j = 0; j < numSequences; ++j) {
            int mode = dis.read();
            // Number of steps in each direction of this sequence.
            int length = dis.read();
            // mode 1 means eight directions, 0 means one, any other value is the count itself
            int directions = 1;
            if (mode == 1) {
               directions = 8;
            } else if (mode != 0) {
               directions = mode;
            }

            // The bytes are stored direction by direction. For example, mode 1 with length 4 reads
            // 8 rows of 4 frame numbers, 32 bytes in all.
            this.sequences[j] = new byte[directions][length];

            // frames loading loop

            for(int t = 0; t < directions; ++t) {
               for(int frame = 0; frame < length; ++frame) {
                  // Frame numbers above 127 become negative bytes. Every reader masks them with
                  // 255 to get them back.
                  this.sequences[j][t][frame] = (byte)dis.read();
               }
            }
         }
      }

      // offsets loading loop: x, y and flags per frame

      int numOffsets = dis.read();
      if (numOffsets > 0) {
         // There is one x, y, flags triple per frame, not per sequence step. getOffset looks the
         // triple up by the current frame number.
         this.frameOffsets = new byte[numOffsets][spriteCount][3];

         for(int o = 0; o < numOffsets; ++o) {
            for(int frame = 0; frame < spriteCount; ++frame) {
               this.frameOffsets[o][frame][0] = (byte)dis.read();
               this.frameOffsets[o][frame][1] = (byte)dis.read();
               this.frameOffsets[o][frame][2] = (byte)dis.read();
            }
         }
      }

      // collision boxes loading loop; the first byte was already read to test for presence

      int hasBoxes = dis.read();
      // A read of -1 (end of stream) means the file has no boxes. Otherwise the byte just read is
      // the x of frame 0's box.
      if (hasBoxes != -1) {
         this.collisionBoxes = new byte[spriteCount][4];

         for(int frame = 0; frame < spriteCount; ++frame) {
            for(int k = 0; k < 4; ++k) {
               // Only the first slot uses the byte already read. Setting hasBoxes to -1 makes
               // every later slot read a fresh byte.
               if (hasBoxes != -1) {
                  this.collisionBoxes[frame][k] = (byte)hasBoxes;
                  hasBoxes = -1;
               } else {
                  this.collisionBoxes[frame][k] = (byte)dis.read();
               }
            }
         }
      }

      dis.close();
      // Without sequences, a single sequence plays every frame in order. Frame numbers are stored
      // as bytes and read back unsigned, so frames 0 to 255 can appear in a sequence.
      if (this.sequences != null) {
         // The default is direction 0 of sequence 0.
         this.sequence = this.sequences[0][0];
      } else {
         this.sequences = new byte[1][1][];
         this.sequence = new byte[spriteCount];

         for(int j = 0; j < spriteCount; ++j) {
            this.sequence[j] = (byte)j;
         }

         this.sequences[0][0] = this.sequence;
      }

   }

   /**
    * Cuts sprite into tileW x tileH frames in a single colour slot, row by row. For example, a
    * 48x32 sheet with 16x16 tiles gives 3x2 = 6 frames, and tile (x,y) becomes frame y*3+x.
    * Partial tiles at the right or bottom edge are dropped by the integer division.
    */
   public Animation(Sprite sprite, int tileW, int tileH) {
      this.visible = true;
      this.sequences = null;
      this.currentSequence = 0;
      this.frameOffsets = null;
      this.collisionBoxes = null;
      int wSplits = sprite.width / tileW;
      int hSplits = sprite.height / tileH;
      int totalImages = wSplits * hSplits;
      this.frames = new Sprite[1][totalImages];

      for(int y = 0; y < hSplits; ++y) {
         for(int x = 0; x < wSplits; ++x) {
            this.frames[0][y * wSplits + x] = new Sprite(sprite, x, y, tileW, tileH);
         }
      }

      this.width = tileW;
      this.height = tileH;
      // sequences was set to null above, so the identity sequence from 0 to totalImages-1 is
      // always the one built here.
      if (this.sequences != null) {
         this.sequence = this.sequences[0][0];
      } else {
         this.sequences = new byte[1][1][];
         this.sequence = new byte[totalImages];

         for(int j = 0; j < totalImages; ++j) {
            this.sequence[j] = (byte)j;
         }

         this.sequences[0][0] = this.sequence;
      }

   }

   /**
    * Copies the position and frame state but shares the frames, sequence, sequences, offsets and
    * box arrays by reference, so changing their contents affects both objects. currentSequence
    * starts again at 0.
    */
   public Animation(Animation animation) {
      this.visible = true;
      this.sequences = null;
      this.currentSequence = 0;
      this.frameOffsets = null;
      this.collisionBoxes = null;
      this.frames = animation.frames;
      this.sequence = animation.sequence;
      this.collisionBoxes = animation.collisionBoxes;
      this.frameIndex = animation.frameIndex;
      this.posX = animation.posX;
      this.posY = animation.posY;
      this.visible = animation.visible;
      this.width = animation.width;
      this.height = animation.height;
      this.sequences = animation.sequences;
      this.frameOffsets = animation.frameOffsets;
   }

   /**
    * Sets only the size; frames and sequence stay null. create fills in text and a one-step
    * sequence before the object is painted.
    */
   public Animation(int width, int height) {
      this.visible = true;
      this.sequences = null;
      this.currentSequence = 0;
      this.frameOffsets = null;
      this.collisionBoxes = null;
      this.width = width;
      this.height = height;
   }

   /**
    * Returns the x,y point, relative to this animation's top-left, at which other's top-left
    * should go. It uses the triple for the current frame in frameOffsets[offsetIndex]. Flag 32
    * subtracts other's full height and flag 2 half of it; flag 8 subtracts the full width and flag
    * 1 half. Flag 32 wins over 2, and 8 wins over 1. For example, a triple (10,20) with flag 32
    * and other 8 high gives (10,12).
    */
   public final byte[] getOffset(int offsetIndex, Animation other) {
      byte[] offset = new byte[2];
      if (offsetIndex != -1 && this.frameOffsets != null && offsetIndex < this.frameOffsets.length) {
         int frame = this.sequence[this.frameIndex] & 255;
         offset[0] = this.frameOffsets[offsetIndex][frame][0];
         offset[1] = this.frameOffsets[offsetIndex][frame][1];
         byte flags = this.frameOffsets[offsetIndex][frame][2];
         if ((flags & 32) != 0) {
            offset[1] -= other.height;
         } else if ((flags & 2) != 0) {
            offset[1] -= other.height / 2;
         }

         if ((flags & 8) != 0) {
            offset[0] -= other.width;
         } else if ((flags & 1) != 0) {
            offset[0] -= other.width / 2;
         }

         return offset;
      } else {
         // Without a usable slot, other is centred. For example, this 32x32 and other 16x8 gives
         // (8,12). The results are cast to byte, so differences outside -128..127 wrap.
         offset[0] = (byte)((this.width - other.width) / 2);
         offset[1] = (byte)((this.height - other.height) / 2);
         return offset;
      }
   }

   /**
    * Axis-aligned rectangle test. Each side uses the current frame's box, offset by posX and posY,
    * or the full width and height when ignoreBoxes is set or it has no boxes. The comparisons are
    * strict, so rectangles that only touch do not collide. For example, x 0..16 against x 16..32
    * gives 16 > 16, which is false.
    */
   public final boolean collidesWith(Animation other, boolean ignoreBoxes) {
      int x1;
      int offset;
      int y1;
      int x2;
      int y2;
      if (!ignoreBoxes && this.collisionBoxes != null) {
         // Box coordinates are signed bytes relative to posX and posY, so a box can start left of
         // or above the draw position.
         offset = this.sequence[this.frameIndex] & 255;
         x1 = this.posX + this.collisionBoxes[offset][0];
         y1 = this.posY + this.collisionBoxes[offset][1];
         x2 = x1 + this.collisionBoxes[offset][2];
         y2 = y1 + this.collisionBoxes[offset][3];
      } else {
         x1 = this.posX;
         y1 = this.posY;
         x2 = x1 + this.width;
         y2 = y1 + this.height;
      }

      int otherX1;
      int otherY1;
      int otherX2;
      int otherY2;
      if (!ignoreBoxes && other.collisionBoxes != null) {
         offset = other.sequence[other.frameIndex] & 255;
         otherX1 = other.posX + other.collisionBoxes[offset][0];
         otherY1 = other.posY + other.collisionBoxes[offset][1];
         otherX2 = otherX1 + other.collisionBoxes[offset][2];
         otherY2 = otherY1 + other.collisionBoxes[offset][3];
      } else {
         otherX1 = other.posX;
         otherY1 = other.posY;
         otherX2 = other.posX + other.width;
         otherY2 = other.posY + other.height;
      }

      if (y1 < otherY2 && y2 > otherY1) {
         return x1 < otherX2 && x2 > otherX1;
      } else {
         return false;
      }
   }

   /**
    * Counts the steps in the current sequence, not the distinct images.
    */
   public final int getFrameCount() {
      return this.sequence.length;
   }

   /**
    * Indexes at or past the sequence length are ignored, so frameIndex keeps its old value.
    */
   public final void setFrame(int i) {
      if (i < this.sequence.length) {
         this.frameIndex = (byte)i;
      }

   }

   /**
    * Treats the point as the centre. For example, a 16x16 frame at (100,50) gets top-left (92,42).
    */
   public final void setPosition(int posX, int posY) {
      this.posX = posX - (this.width >> 1);
      this.posY = posY - (this.height >> 1);
   }

   public final void nextFrame() {
      ++this.frameIndex;
      // Loops back to step 0 after the last step.
      if (this.frameIndex >= this.sequence.length) {
         this.frameIndex = 0;
      }

   }

   public final void setSequence(byte[] seq) {
      this.sequence = seq;
      // Resetting to step 0 keeps frameIndex within the new, possibly shorter, sequence.
      this.frameIndex = 0;
   }

   /**
    * Takes direction 0 of sequence id and records id so that setDirection picks directions from
    * the same sequence. An id at or past the end is ignored.
    */
   public final void selectSequence(int id) {
      if (this.sequences != null && id < this.sequences.length) {
         this.setSequence(this.sequences[id][0]);
         this.currentSequence = id;
      }

   }

   public final void setDirection(int baseSpeedOrFacing) {
      // picks the direction sequence nearest to the given angle in degrees

      int numSequences = this.sequences[this.currentSequence].length;
      // Only sequences loaded with eight or more directions respond; fewer leave the sequence
      // unchanged. frameIndex is not reset, so playback continues at the same step.
      if (this.frameIndex != -1 && numSequences >= 8) {
         int directionSize = 360 / numSequences;
         // Rounds to the nearest sector. With 8 directions each sector is 45 degrees: 100 gives
         // (100+22)/45 = 2, and 350 gives 372/45 = 8, which wraps to 0.
         int sequenceIndex = ((baseSpeedOrFacing + directionSize / 2) / directionSize) % numSequences;
         this.sequence = this.sequences[this.currentSequence][sequenceIndex];
      }

   }

   /**
    * frameIndex here is a raw frame number, not a sequence step. Text takes priority over frames.
    * lang picks the colour variant and falls back to colour 0 when lang is past the last one. col
    * and row are added to posX and posY.
    */
   public final void paintFrame(Graphics g, int lang, int frameIndex, int col, int row, int anchor) {
      if (this.visible) {
         int posX = this.posX + col;
         int posY = this.posY + row;
         if (this.text != null) {
            GameCanvas.drawText(g, this.text, posX, posY, this.palette, anchor);
         } else if (lang > this.frames.length - 1) {
            this.frames[0][frameIndex].draw(g, posX, posY, anchor);
         } else {
            this.frames[lang][frameIndex].draw(g, posX, posY, anchor);
         }
      }

   }

   public final void paintSequence(Graphics g, int type, int x, int y, int anchor) {
      // Turns the current step into its frame number. The mask recovers frames 128 to 255.
      this.paintFrame(g, type, this.sequence[this.frameIndex] & 255, x, y, anchor);
   }

   public final void paint(Graphics g, int posX, int y) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
      this.paintFrame(g, 0, this.sequence[this.frameIndex] & 255, posX, y, 20);
   }

   /**
    * The size comes from GameCanvas measuring text in style b. The one-step sequence lets
    * frameIndex 0 and getFrameCount work the same way as for image animations.
    */
   public static final Animation create(String text, byte b) {
      Animation animation = new Animation(GameCanvas.measureWidth(b, text), GameCanvas.measureHeight(b));
      animation.palette = b;
      animation.text = text;
      animation.sequences = new byte[1][1][1];
      animation.sequence = animation.sequences[0][0];
      return animation;
   }
}
