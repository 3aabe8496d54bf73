// Stand-in for the Nokia UI API's DirectUtils: wraps a MIDP Graphics in a DirectGraphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			// Fills the polygon by scanning each pixel row of its bounding box (even-odd rule) into an
			// ARGB image, so the alpha byte of argbColor is honoured when the image is drawn.
			public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argbColor)
			{
				int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
				for (int i = 0; i < n; i++)
				{
					minX = Math.min(minX, xs[xOff + i]);
					maxX = Math.max(maxX, xs[xOff + i]);
					minY = Math.min(minY, ys[yOff + i]);
					maxY = Math.max(maxY, ys[yOff + i]);
				}
				int w = maxX - minX, h = maxY - minY;
				if (n < 3 || w <= 0 || h <= 0)
				{
					return;
				}
				int[] argb = new int[w * h];
				for (int y = 0; y < h; y++)
				{
					double py = minY + y + 0.5;
					for (int x = 0; x < w; x++)
					{
						double px = minX + x + 0.5;
						boolean inside = false;
						for (int i = 0, j = n - 1; i < n; j = i++)
						{
							int xi = xs[xOff + i], yi = ys[yOff + i], xj = xs[xOff + j], yj = ys[yOff + j];
							if ((yi > py) != (yj > py) && px < (double) (xj - xi) * (py - yi) / (yj - yi) + xi)
							{
								inside = !inside;
							}
						}
						if (inside)
						{
							argb[y * w + x] = argbColor;
						}
					}
				}
				g.drawImage(Image.createRGBImage(argb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
