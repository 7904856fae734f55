import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image: a png from the pack or the jar, a tile of a sheet, or another sprite turned by one
 * of the eight MIDP transforms.
 */
public final class Sprite
{
   public Image image;
   public int width;
   public int height;

   public Sprite(String name) throws Exception
   {
      this(name, 0);
   }

   /**
    * Colour set 0 is the image as it is; any higher set is the hit-flash look, every opaque pixel
    * turned white. Throws when the image is absent.
    */
   public Sprite(String name, int colourSet) throws Exception
   {
      byte[] data = Screen.loadResource(new StringBuffer().append(name).append(".png").toString());
      Screen.tick();
      Image loaded = Image.createImage(data, 0, data.length);
      if(colourSet > 0)
      {
         int[] argb = new int[loaded.getWidth() * loaded.getHeight()];
         loaded.getRGB(argb, 0, loaded.getWidth(), 0, 0, loaded.getWidth(), loaded.getHeight());
         for(int i = 0; i < argb.length; i++)
         {
            // Any alpha above zero counts, so half-transparent edges turn white and keep their
            // alpha.
            if((argb[i] & 0xFF000000) != 0)
               argb[i] |= 0x00FFFFFF;
         }
         loaded = Image.createRGBImage(argb, loaded.getWidth(), loaded.getHeight(), true);
      }
      setImage(loaded);
   }

   public Sprite(Sprite sheet, int col, int row, int w, int h)
   {
      // Tiles are counted in tile units: col 2, row 1 of 16 x 16 starts at (32, 16).
      setImage(Image.createImage(sheet.image, col * w, row * h, w, h, 0));
   }

   /**
    * r is the transform: 0 none, 1 to 7 in the order of the MIDP Sprite.TRANS_* values.
    */
   public Sprite(Sprite src, int r)
   {
      // With no transform the sprite shares src's image.
      if(r == 0)
         setImage(src.image);
      else
         setImage(Image.createImage(src.image, 0, 0, src.width, src.height, r));
   }

   private final void setImage(Image image)
   {
      this.image = image;
      this.width = image.getWidth();
      this.height = image.getHeight();
   }

   /**
    * Reduces the w x h frame to count shades per colour channel; alpha is kept.
    */
   public final void applyPalette(int count, int w, int h)
   {
      // Fewer than 2 shades would divide by zero below.
      if(count < 2)
         return;
      int[] argb = new int[w * h];
      // The frame is read from the top-left corner and must fit within the image. The image
      // becomes w x h.
      this.image.getRGB(argb, 0, w, 0, 0, w, h);
      for(int i = 0; i < argb.length; i++)
      {
         int pixel = argb[i] & 0xFF000000;
         for(int shift = 0; shift < 24; shift += 8)
         {
            int level = (argb[i] >> shift & 255) * (count - 1) / 255;
            // With count 4, a channel of 200 becomes level 200 * 3 / 255 = 2, then 2 * 255 / 3 =
            // 170.
            pixel |= (level * 255 / (count - 1)) << shift;
         }
         argb[i] = pixel;
      }
      setImage(Image.createRGBImage(argb, w, h, true));
   }

   public final void draw(Graphics g, int x, int y)
   {
      g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public final void draw(Graphics g, int x, int y, int anchor)
   {
      g.drawImage(this.image, x, y, anchor);
   }
}
