/*
 * Holds one drawable frame with a draw offset and a hit box, plus rectangle tests between hit
 * boxes. A frame is built either from a whole image or from a 10-byte record that cuts its region
 * out of a sprite sheet. Transform bits 0x2000 and 0x4000 mirror the offsets and hit box on x and
 * y.
 */
package game;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame {

    public Image image;
    public byte offsetX;
    public byte offsetY;
    public short frameWidth;
    public short frameHeight;
    public byte hitOffsetX;
    public byte hitOffsetY;
    public short hitWidth;
    public short hitHeight;
    private short srcX;
    private short srcY;

    public SpriteFrame(Image image) {
        this.image = image;
        // Only width and height are set, cut to a byte, so sizes above 255 wrap. The hit box stays
        // 0 by 0, so overlaps returns false for this frame.
        byte[] fields = new byte[10];
        fields[4] = (byte) image.getWidth();
        fields[5] = (byte) image.getHeight();
        readFrame(fields, 0);
    }

    /**
     * Record layout: signed x and y offsets, then unsigned source x, y, width and height, then
     * signed hit offsets and unsigned hit width and height.
     */
    private void readFrame(byte[] data, int start) {
        offsetX = data[start + 0];
        offsetY = data[start + 1];
        srcX = (short) (data[start + 2] & 0xFF);
        srcY = (short) (data[start + 3] & 0xFF);
        frameWidth = (short) (data[start + 4] & 0xFF);
        frameHeight = (short) (data[start + 5] & 0xFF);
        hitOffsetX = data[start + 6];
        hitOffsetY = data[start + 7];
        hitWidth = (short) (data[start + 8] & 0xFF);
        hitHeight = (short) (data[start + 9] & 0xFF);
    }

    public SpriteFrame(byte[] data, int start, Image sheet) {
        readFrame(data, start);
        image = DirectUtils.createImage(frameWidth, frameHeight, 0x00FF00FF);
        // Drawing the sheet shifted by -srcX,-srcY puts the region at the new image's origin.
        // After that the source position is zero.
        image.getGraphics().drawImage(sheet, -srcX, -srcY, Graphics.TOP | Graphics.LEFT);
        srcX = 0;
        srcY = 0;
    }

    public void drawFrame(Graphics g, int x, int y, int transform) {
        g.drawImage(image, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    public void drawClipped(Graphics g, int x, int y, int transform, int clipX, int clipY, int clipW, int clipH) {
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        GameCanvas.clipRect(g, drawX, drawY, frameWidth + clipW, frameHeight + clipH);
        g.drawImage(image, drawX - clipX, drawY - clipY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * When mirrored, the frame's span is reflected around x. For example, offsetX -4 with width 16
     * becomes -12.
     */
    public int getOffsetX(int transform) {
        if ((transform & 0x2000) == 0) {
            return offsetX;
        }
        return -(offsetX + frameWidth);
    }

    public int getOffsetY(int transform) {
        if ((transform & 0x4000) == 0) {
            return offsetY;
        }
        return -(offsetY + frameHeight);
    }

    /**
     * The hit box is reflected the same way, so its left edge comes from its far side.
     */
    public int getHitLeft(int transform) {
        if ((transform & 0x2000) == 0) {
            return offsetX + hitOffsetX;
        }
        return -(offsetX + hitOffsetX + hitWidth);
    }

    public int getHitTop(int transform) {
        if ((transform & 0x4000) == 0) {
            return offsetY + hitOffsetY;
        }
        return -(offsetY + hitOffsetY + hitHeight);
    }

    /**
     * A mutable image is swapped for an immutable copy from Image.createImage and kept, so the
     * copy is made once.
     */
    public Image getImage() {
        if (image.isMutable()) {
            image = Image.createImage(image);
        }
        return image;
    }

    /**
     * A zero or negative size on either rectangle never counts as an overlap.
     */
    private static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (w1 > 0 && h1 > 0 && w2 > 0 && h2 > 0) {
            int right1 = x1 + w1;
            int bottom1 = y1 + h1;
            int right2 = x2 + w2;
            int bottom2 = y2 + h2;
            return (right2 < x2 || right2 > x1) && (bottom2 < y2 || bottom2 > y1) && (right1 < x1 || right1 > x2) && (bottom1 < y1 || bottom1 > y2);
        }
        return false;
    }

    /**
     * Places this frame's hit box at x,y for the transform and tests it against a plain rectangle.
     */
    public boolean collidesWith(int x, int y, int transform, int otherX, int otherY, int otherWidth,
            int otherHeight) {
        return overlaps(x + getHitLeft(transform), y + getHitTop(transform), hitWidth, hitHeight,
                otherX, otherY, otherWidth, otherHeight);
    }

    /**
     * The other frame's hit box is placed with its own position and transform before the test.
     */
    public boolean collidesWithFrame(int x, int y, int transform, SpriteFrame other, int otherX,
            int otherY, int otherTransform) {
        return collidesWith(x, y, transform,
                otherX + other.getHitLeft(otherTransform),
                otherY + other.getHitTop(otherTransform), other.hitWidth, other.hitHeight);
    }
}
