/*
 * Draws a string, optionally outlined by first drawing it in the outline color at each offset
 * around the point and then in the fill color on top.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OutlinedText {
   private int color = 0xFFFFFFFF;
   private int outlineColor = 0xFF000000;
   private boolean outlined = false;
   private boolean centered = false;
   private byte[] outlineOffsets = new byte[]{-1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1};

   public void setOutlined(boolean toggle) {
      this.outlined = toggle;
   }

   /**
    * Keeps the given array itself; it holds dx, dy pairs, so its length must be even.
    */
   public void setOutlineOffsets(byte[] offsets) {
      this.outlineOffsets = offsets;
   }

   public void setColors(int fillColor, int lineColor) {
      this.color = fillColor;
      this.outlineColor = lineColor;
   }

   public void setCentered(boolean toggle) {
      this.centered = toggle;
   }

   public void draw(Graphics g, String text, int x, int y) {
      GameCanvas.clipToView(g);
      Font f = g.getFont();
      int textWidth = f.stringWidth(text);
      if (this.centered) {
         // x and y are percentages of the view
         x = GameCanvas.viewWidth * x / 100 - textWidth / 2;
         y = (GameCanvas.viewHeight - f.getHeight()) * y / 100;
      }

      int i;
      if (this.outlined) {
         g.setColor(this.outlineColor);
         i = 0;

         for(int length = this.outlineOffsets.length; i < length; ++i) {
            int dx = this.outlineOffsets[i++];
            g.drawString(text, x + dx, y + this.outlineOffsets[i], Graphics.TOP | Graphics.LEFT);
         }
      }

      g.setColor(this.color);
      g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }
}
