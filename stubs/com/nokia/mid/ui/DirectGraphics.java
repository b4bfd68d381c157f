package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: pixel access in format
 * 444 (short 0x0RGB) and image drawing without manipulation, on a MIDP 2.0 Graphics.
 */
public final class DirectGraphics {

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		g.drawImage(img, x, y, anchor);
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format) {
		// Format, transparency and manipulation are ignored: pixels are always read as 444 and
		// drawn opaque, unlike Nokia's.
		int[] rgb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				// Each 4-bit channel n becomes n * 17, so 0xF gives 0xFF.
				rgb[row * width + col] = 0xFF000000 | ((p >> 8 & 15) * 17) << 16 | ((p >> 4 & 15) * 17) << 8 | (p & 15) * 17;
			}
		}
		g.drawRGB(rgb, 0, width, x, y, width, height, false);
	}

	/**
	 * Reads back from the image this Graphics draws on. The host's Graphics hands it out through a
	 * public getImage(), reached by reflection because the host's classes must not be named here.
	 */
	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
			int format) {
		Image image;
		try {
			image = (Image) g.getClass().getMethod("getImage", new Class[0]).invoke(g, new Object[0]);
		} catch (Exception e) {
			throw new IllegalArgumentException("No image behind this Graphics");
		}
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = rgb[row * width + col];
				pixels[offset + row * scanlength + col] = (short) ((p >> 12 & 0xF00) | (p >> 8 & 0xF0) | (p >> 4 & 0xF));
			}
		}
	}
}
