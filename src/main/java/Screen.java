/*
 * Collects static helpers: a string table with placeholder substitution and word wrapping,
 * trigonometry scaled by 1024, color blending, and a resource pack held in memory with a jar
 * fallback. A Screen instance also acts as a busy overlay. createInstance makes the single static
 * instance, tick advances its frame counter and asks the canvas to refresh, and paint draws the
 * parent or a black fill, then eight dots and a label. gameCanvas must be set before any Screen is
 * built, loadStrings must run before string lookups, initSinTable before sin or cos, and loadPak
 * before resource lookups.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Screen {
   /**
    * Canvas size cached when the screen is built; the half values are these sizes shifted right by
    * one, so an odd 177 gives 88.
    */
   public int width;
   public int height;
   public int halfWidth;
   public int halfHeight;
   public static GameCanvas gameCanvas;
   public boolean active;
   public static Screen instance;
   public static Screen parentScreen;
   public static long lastFrameTime;
   /**
    * Animation step of the busy overlay, kept in 0 to 7 by tick so it lines up with the eight dots
    * painted.
    */
   public int frame;
   /**
    * Filled by loadStrings; every string lookup indexes it, so it must be loaded first.
    */
   public static String[] strings;
   /**
    * Stays null until initSinTable fills one entry per degree.
    */
   public static short[] sinTable = null;

   /**
    * Table size used by initSinTable; sin and cos wrap at a literal 360, so they match the table
    * only while this stays 360.
    */
   public static int angleCount = 360;

   /**
    * Both are derived from angleCount by initSinTable, 180 and 90 for 360; cos uses the quarter as
    * its phase shift.
    */
   public static int halfAngles = 0;

   public static int quarterAngles = 0;

   // arctangent lookup in degrees, indexed by the tenths of |x| and |y| in |x| + |y|
   private static final byte[] angleTable = new byte[]
   {
      45, 27, 18, 14, 11, 9, 8, 7, 6, 6,
      63, 45, 34, 27, 22, 18, 16, 14, 13, 11,
      72, 56, 45, 37, 31, 27, 23, 21, 18, 17,
      76, 63, 53, 45, 39, 34, 30, 27, 24, 22,
      79, 68, 59, 51, 45, 40, 36, 32, 29, 27,
      81, 72, 63, 56, 50, 45, 41, 37, 34, 31,
      82, 74, 67, 60, 54, 49, 45, 41, 38, 35,
      83, 76, 69, 63, 58, 53, 49, 45, 42, 39,
      84, 77, 72, 66, 61, 56, 52, 48, 45, 42,
      84, 79, 73, 68, 63, 59, 55, 51, 48, 45
   };

   /**
    * Parallel to resourceNames: entry i holds the bytes of the pack entry named resourceNames[i];
    * both stay null until loadPak runs.
    */
   public static byte[][] resourceData;
   public static String[] resourceNames;

   /**
    * Reads the static gameCanvas, which must be assigned before any Screen is built.
    */
   public Screen()
   {
      this.width = gameCanvas.getWidth();
      this.height = gameCanvas.getHeight();
      this.halfWidth = width >> 1;
      this.halfHeight = height >> 1;
   }

   public void init()
   {}

   public void onSizeChanged(int newWidth, int newHeight)
   {}

   public void update() throws Exception
   {}

   /**
    * Draws the parent screen underneath, or clears to black when there is none, then eight dots on
    * a ring above a label at the bottom edge.
    */
   public void paint(Graphics g)
   {
      if(this.active)
      {
         if(parentScreen != null)
            parentScreen.paint(g);
         else
         {
            g.setColor(0);
            g.fillRect(0, 0, this.width, this.height);
         }

         String label = getString(63).toUpperCase();
         int angle = 0;
         // The ring radius is a twelfth of the shorter side and each dot's radius a third of that;
         // centerY places the lowest dot so it ends dotSize above the label row.
         int radius = Math.min(this.width, this.height) / 12;
         int dotSize = radius / 3;
         int centerX = this.width / 2;
         int centerY = this.height - radius - dotSize * 2 - GameCanvas.fontHeight;

         // eight dots on a circle, the brightest one moves on with the frame counter
         for(int dot = 0; dot < 8; ++dot)
         {
            // shade equals (dot - frame) mod 8, so the dot one behind frame gets the top shade 7:
            // with frame 0 that is dot 7, with frame 3 dot 2; step 8 is never reached, so no dot
            // gets the end color exactly.
            int shade = dot + (8 - this.frame);
            if(shade >= 8)
               shade -= 8;
            g.setColor(blendColor(5263440, 16777215, shade, 8));
            // sin and cos are scaled by 1024, so the shift by 10 turns radius times them into
            // pixels; angle 0 puts the dot straight above the center and each 45 degrees moves it
            // one place counterclockwise.
            g.fillArc(centerX - (radius * sin(angle) >> 10) - dotSize, centerY - (radius * cos(angle) >> 10) - dotSize, dotSize * 2, dotSize * 2, 0, 360);
            angle += 45;
         }

         g.setColor(16777215);
         g.setFont(GameCanvas.font);
         GameCanvas.drawText(g, label, this.width / 2, this.height - 2, 33);
      }
   }

   public void onCommand(MenuScreen menu, int index, String text, byte type) throws Exception
   {}

   /**
    * Static, so it draws without any Screen instance: a black screen with a full-width bar one
    * font height tall, centered vertically, and a string centered on the bar.
    */
   public static final void drawLoading(Graphics g, int screenWidth, int screenHeight)
   {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);

      int barY = (screenHeight - GameCanvas.fontHeight) / 2;
      g.setFont(GameCanvas.font);
      g.setColor(3924991);
      g.fillRect(0, barY, screenWidth, GameCanvas.fontHeight);
      g.setColor(0);
      GameCanvas.drawText(g, getString(69), screenWidth / 2, barY + GameCanvas.fontHeight / 2, 3);
   }

   /**
    * Replaces the single static instance with a new active one and records parent for paint to
    * draw underneath; the parent stays recorded after destroy until the next call.
    */
   public static final Screen createInstance(Screen parent)
   {
      parentScreen = parent;

      instance = new Screen();

      instance.active = true;
      return instance;
   }

   public static final void destroy()
   {
      instance = null;
   }

   /**
    * Advances the frame at most once per 100 ms and only while an instance exists, so the dots
    * turn at a fixed rate however often tick runs; lastFrameTime changes only when a frame
    * advances.
    */
   public static final void tick()
   {
      long now;
      if(instance != null && (now = System.currentTimeMillis()) - lastFrameTime >= 100L)
      {
         instance.frame = (instance.frame + 1) % 8;
         gameCanvas.refresh();

         lastFrameTime = now;
      }
   }

   /**
    * Splits text into lines no wider than maxWidth, adding one segment from findWrapPoint at a
    * time and ending a line at a newline or when the next segment no longer fits. Empty text
    * yields one empty line. If "hello world" fits but "hello world again" does not, the third
    * segment is rolled back, the line becomes "hello world" and the next one starts at "again".
    */
   public static final String[] wrapText(String text, int maxWidth, Font font)
   {
      if(text.length() == 0)
      {
         return new String[]
            {
               new String()
            };
      }
      else
      {
         Vector lines = new Vector();

         String line = null;

         int start = 0;

         int length = text.length();

         int end;
         do
         {
            end = start;

            // Found once per line from its start; the inner loop cuts the segment short at it.
            int newline = text.indexOf('\n', end);

            do
            {
               int prevEnd = end;
               String prevLine = line;
               // Each pass extends the candidate by one segment from start; lines are trimmed, so
               // the trailing space findWrapPoint includes does not count toward the width.
               end = findWrapPoint(text, end);
               if(newline > -1 && newline < end)
                  end = newline;
               line = text.substring(start, end).trim();
               if(font.stringWidth(line) > maxWidth)
               {
                  // prevEnd equal to start means the very first segment already overflows; if not
                  // even one character fits, cut reaches 0 and the whole segment stays as the
                  // line.
                  if(prevEnd == start)
                  {
                     // a single word is too wide: cut it at the longest prefix that fits
                     int cut = line.length() - 1;

                     while(cut > 0)
                     {
                        String candidate;
                        if(font.stringWidth(candidate = line.substring(0, cut)) <= maxWidth)
                        {
                           end = prevEnd + cut;

                           line = candidate;
                           break;
                        }

                        --cut;
                     }
                  }
                  else
                  {
                     // Otherwise the last candidate that fit is restored, and the next line begins
                     // with the segment that overflowed.
                     line = prevLine;
                     end = prevEnd;
                  }
                  break;
               }
               // A newline ends the line and is stepped past, so it never appears in the output.
               if(end == newline)
               {
                  ++end;
                  break;
               }
            }
            while(end < length);

            lines.addElement(line);

            start = end;
         }
         while(end < length);

         String[] result = new String[lines.size()];

         lines.copyInto(result);
         return result;
      }
   }

   /**
    * Returns the end of the next segment from pos: just after the next space, or the text end when
    * there is none, but stopping before the first CJK character on the way; a CJK character at pos
    * is a segment by itself.
    */
   private static final int findWrapPoint(String text, int pos)
   {
      if(isCjkChar(text.charAt(pos)))
         return pos + 1;
      else
      {
         int space = 0;
         // indexOf returns 0 only for a space at index 0, which is stepped over so the first
         // segment is not empty.
         while((space = text.indexOf(' ', pos)) == 0)
            ++pos;

         space = space == -1 ? text.length() : space + 1;
         int k = pos + 1;
         while(k < space)
         {
            if(isCjkChar(text.charAt(k)))
               return k;
            ++k;
         }
         return space;
      }
   }

   // CJK and full-width characters may break a line anywhere
   private static final boolean isCjkChar(int c)
   {
      if(c >= 11904 && c < 44032 || c >= 63744 && c < 64256 || c >= 65280 && c < 65504)
         return true;
      else
         return false;
   }

   /**
    * Reads a resource holding an int count followed by that many strings in DataInput UTF form,
    * replacing the whole table and returning its size.
    */
   public static final int loadStrings(String path) throws Exception
   {
      InputStream stream = MainMidlet.instance.getClass().getResourceAsStream(path);
      DataInputStream in = new DataInputStream(stream);

      strings = new String[in.readInt()];

      for(int i = 0; i < strings.length; ++i)
      {
         String s = in.readUTF();
         strings[i] = s;
      }

      in.close();
      return strings.length;
   }

   public static final String getString(int index)
   {
      return getStringFormatted(index, false);
   }

   /**
    * An index past the table gives "?: " and the index, for example "?: 70"; a negative index is
    * not caught and throws.
    */
   public static final String getStringFormatted(int index, boolean withKeys)
   {
      if(index < strings.length)
      {
         String text = strings[index];
         // %K placeholders are replaced with the labels of the bound keys
         if(withKeys)
         {
            // With withKeys, %K0, %K7 and %K9 become quoted key labels from gameCanvas, %K5
            // becomes string 26 with a label put in its %U, and %KM becomes string 23 with four
            // labels filled in; each token is replaced everywhere.
            if((text = replaceAll(replaceAll(replaceAll(replaceAll(text, "%K5", formatArg(26, gameCanvas.keyLabel(16)), true), "%K0", new StringBuffer().append("'").append(gameCanvas.keyLabel(32)).append("'").toString(), true), "%K7", new StringBuffer().append("'").append(gameCanvas.keyLabel(256)).append("'").toString(), true), "%K9", new StringBuffer().append("'").append(gameCanvas.keyLabel(512)).append("'").toString(), true)).indexOf("%KM") != -1)
            {
               StringBuffer buffer;
               (buffer = new StringBuffer()).append(formatArgs(23, new String[]
               {
                  gameCanvas.keyLabel(1), gameCanvas.keyLabel(2), gameCanvas.keyLabel(4), gameCanvas.keyLabel(8)
               }));
               text = replaceAll(text, "%KM", buffer.toString(), true);
            }
         }
         return text;
      }
      else
         return new StringBuffer().append("?: ").append(index).toString();
   }

   /**
    * Fills the %U tokens of string index with args in order, one token per argument: "%U or %U"
    * with {"A", "B"} becomes "A or B". Extra args are dropped and extra tokens stay in the text.
    */
   public static final String formatArgs(int index, String[] args)
   {
      String text;
      text = new String(getString(index));

      for(int i = 0; i < args.length; i++)
      {
         String arg = args[i];

         text = replaceAll(text, "%U", arg, false);
      }
      return text;
   }

   public static final String formatArg(int index, String arg)
   {
      return replaceAll(getString(index), "%U", arg, false);
   }

   /**
    * With all false only the first token is replaced. With all true every pass searches from the
    * beginning again, so value must not contain token or the loop never ends.
    */
   public static final String replaceAll(String text, String token, String value, boolean all)
   {
      int pos;

      while((pos = text.indexOf(token)) != -1)
      {
         text = new StringBuffer().append(text.substring(0, pos)).append(value).append(text.substring(pos + token.length())).toString();
         if(!all)
            break;
      }
      return text;
   }

   // sine per degree scaled by 1024, built incrementally for the first quarter and mirrored
   public static final void initSinTable()
   {
      // Must run before sin, cos or paint. With angleCount 360, degreesPerRadian is 3600000 / 2 /
      // 31415 = 57.
      halfAngles = angleCount >> 1;

      quarterAngles = halfAngles >> 1;

      sinTable = new short[angleCount];

      int degreesPerRadian = angleCount * 10000 / 2 / 31415;

      // The loop is a step-by-step oscillator: value holds the sine scaled by 1024 and by
      // degreesPerRadian, and velocity, starting at 1024 * 57 = 58368, drops by the current sine
      // each degree. First step: sinTable[0] = 0 and value grows by 58368 / 57 = 1024, so
      // sinTable[1] = 1024 / 57 = 17.
      int velocity = (1 << 10) * degreesPerRadian;

      int value = 0;

      int k = 0;

      while(k <= quarterAngles)
      {
         int current = value / degreesPerRadian;
         sinTable[k] = (short)current;
         velocity -= current;
         value += velocity / degreesPerRadian;
         ++k;
      }

      k = 1;

      // Mirrors the first quarter to fill 91 to 180, since sin(90 + k) = sin(90 - k); entry 180
      // gets the 0 of entry 0.
      while(k <= quarterAngles)
      {
         sinTable[k + quarterAngles] = sinTable[quarterAngles - k];
         ++k;
      }

      k = 1;

      // The second half is the negated first half, filling 181 to 359.
      while(k < halfAngles)
      {
         sinTable[k + halfAngles] = (short)(-sinTable[k]);
         ++k;
      }
   }

   /**
    * Accepts angles from -360 upward; an angle below -360 stays negative after one addition and
    * indexes outside the table.
    */
   public static final short sin(int angle)
   {
      if(angle < 0)
         angle += 360;
      return sinTable[angle % 360];
   }

   public static final short cos(int angle)
   {
      if(angle < 0)
         angle += 360;
      // Reads the sine table a quarter turn ahead, since cos(a) = sin(a + 90).
      angle = (angle + quarterAngles) % 360;
      return sinTable[angle];
   }

   // divides by a value scaled by 1024; a divisor below 1.0 leaves the value unchanged
   public static final long divide(long value, long divisor)
   {
      // The divisor drops its 10 fraction bits, so the quotient keeps the scale of value: 3072
      // divided by 2048 gives 3072 / 2 = 1536, that is 3.0 / 2.0 = 1.5.
      divisor >>= 10;
      return divisor == 0L ? value : value / divisor;
   }

   // square root in values scaled by 1024, eight Newton steps
   public static final long sqrt(long value)
   {
      // Starts halfway between value and 1.0, then averages the guess with value over the guess.
      // Because divide cuts the guess to whole units the result is coarse: 4096 (4.0) starts at
      // 2560 and goes 2304, 2176, 2112, 2080, 2064, 2056, 2052, ending at 2050, just above 2.0.
      long guess = value + 1024L >> 1;
      for(int step = 0; step < 8; ++step)
         guess = guess + divide(value, guess) >> 1;
      return guess;
   }

   /**
    * Returns degrees measured from the negative y direction, with 90 on positive x, 180 on
    * positive y and 270 on negative x. Each quadrant adds its base to a table entry, swapping row
    * and column in alternate quadrants so the angle rises across each quadrant. For example, x = 3
    * and y = -1 give sum 4, xPart 30 / 4 = 7 and yPart 10 / 4 = 2, and the function returns entry
    * 72.
    */
   public static final int atan2Deg(int x, int y)
   {
      boolean yNegative = y < 0;
      boolean xNegative = x < 0;
      // On an axis the table is skipped; x = 0 with y = 0 returns 180.
      if(x == 0)
         return y >= 0 ? 180 : 0;
      else if(y == 0)
         return x >= 0 ? 90 : 270;
      else
      {
         int absX = Math.abs(x);
         int absY = Math.abs(y);
         int sum = absX + absY;
         int xPart = absX * 10 / sum;
         int yPart = absY * 10 / sum;
         if(!xNegative && yNegative)
            return angleTable[xPart * 10 + yPart];
         else if(!xNegative && !yNegative)
            return 90 + angleTable[yPart * 10 + xPart];
         else if(xNegative && !yNegative)
            return 180 + angleTable[xPart * 10 + yPart];
         else
            return xNegative && yNegative ? 270 + angleTable[yPart * 10 + xPart] : -1;
      }
   }

   /**
    * Moves each channel from from toward to by step out of steps; steps must be nonzero whenever
    * step is. Blue going from 0 to 255 at step 1 of 2 gives 127, since integer division rounds
    * toward zero.
    */
   public static final int blendColor(int from, int to, int step, int steps)
   {
      if(step == 0)
         return from;
      else if(step == steps)
         return to;
      else
      {
         // Channels are blended separately in place; masking after adding the source channel keeps
         // a carry or borrow from leaking into the next channel.
         int red = from & 16711680;
         int green = from & 65280;
         int blue = from & 255;
         return (((to & 16711680) - red) * step / steps + red & 16711680)
               | (((to & 65280) - green) * step / steps + green & 65280)
               | ((to & 255) - blue) * step / steps + blue;
      }
   }

   /**
    * Reads /1.pak once, guarded by resourceNames; later calls do nothing. The header is two
    * shorts, a base offset and an entry count, then each entry has a UTF name and two ints, the
    * second being its byte size. Entry data is then read back to back in table order, so it must
    * follow the table directly and in that order.
    */
   public static final void loadPak() throws Exception
   {
      if(resourceNames == null)
      {
         InputStream fileStream = MainMidlet.instance.getClass().getResourceAsStream("/1.pak");
         DataInputStream input = new DataInputStream(fileStream);

         int headerOffset = input.readShort();
         int count = input.readShort();

         resourceNames = new String[count];

         int[] offsets = new int[count];

         int[] sizes = new int[count];

         for(int i = 0; i < count; ++i)
         {
            resourceNames[i] = input.readUTF();
            offsets[i] = input.readInt() + headerOffset;
            sizes[i] = input.readInt();
         }

         resourceData = new byte[resourceNames.length][];

         for(int i = 0; i < resourceNames.length; ++i)
         {
            resourceData[i] = new byte[sizes[i]];

            input.readFully(resourceData[i]);
         }

         input.close();
      }
   }

   /**
    * loadPak must have run first, since the lookup reads resourceNames.length. A pack hit returns
    * the stored array itself, so every caller shares the same bytes; otherwise the name is looked
    * up at the jar root and read byte by byte, and null is returned when it is absent.
    */
   public static final byte[] loadResource(String name) throws Exception
   {
      int i = 0;
      boolean found = false;
      for(i = 0; i < resourceNames.length; i++)
      {
         if(name.equals(resourceNames[i]))
         {
            found = true;
            break;
         }
      }

      if(found)
      {
         return Screen.resourceData[i];
      }
      else
      {
         InputStream stream = MainMidlet.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
         if(stream == null)
            return null;
         else
         {
            DataInputStream in = new DataInputStream(stream);

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            while((i = in.read()) != -1)
            {
               out.write(i);
            }

            in.close();

            return out.toByteArray();
         }
      }
   }

   /**
    * Same lookup as loadResource; a pack hit gets a new stream over the stored bytes on each call,
    * and a miss returns the jar stream for "/" plus name, which is null when no such resource
    * exists.
    */
   public static final InputStream openResource(String name) throws Exception
   {
      boolean found = false;
      int i = 0;
      for(i = 0; i < resourceNames.length; i++)
      {
         if(name.equals(resourceNames[i]))
         {
            found = true;
            break;
         }
      }

      if(found)
      {
         return new ByteArrayInputStream(resourceData[i]);
      }
      else
      {
         InputStream stream = MainMidlet.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
         return stream;
      }
   }
}
