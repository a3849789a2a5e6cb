package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws an image one source row at a time, with each row shifted in proportion to its row index,
 * so the offsets skew the image rather than moving it whole.
 */
public final class ScrollLayer
{
	/**
	 * Number of fraction bits in the fixed-point offsets
	 */
	private static final int FRACTION_BITS = 8;

	/**
	 * The image
	 */
	private Image image;

	/**
	 * The offset X
	 */
	private int offsetX;

	/**
	 * The offset Y
	 */
	private int offsetY;

	/**
	 * The base X
	 */
	private int baseX;

	/**
	 * The base Y
	 */
	private int baseY;

	/**
	 * The scroll X
	 */
	private int scrollX;

	/**
	 * The scroll Y
	 */
	private int scrollY;

	/**
	 * Bit length of the image height, used to scale offsets per row
	 */
	private int shift;
	
	/**
	 * The row count
	 */
	private int rowCount;
	
	/**
	 * The width
	 */
	private int width;

	/**
	 * The scale
	 */
	private int scale;
	
	/**
	 * Initializes a new instance of the ScrollLayer class.
	 */
	public ScrollLayer(Image image, int unitX, int unitY, int scale)
	{
		this.image = image;
		this.scale = 1;

		int height = image.getHeight();
		
		int mask = 2;
		
		int shift = 1;

		// Stops at the smallest power of two at least the height and keeps one less than its
		// exponent. A height of 100 stops at 128 (2^7), giving shift 6; heights up to 2 give 0.
		while(mask < height)
		{
			mask <<= 1;
			shift++;
		}

		this.shift = shift - 1;
		
		this.width = image.getWidth();
		
		this.rowCount = image.getHeight();

		// scale is always 1 here, so rowCount equals the image height.
		if ((image.getHeight() % this.scale) == 0)
		{
			this.rowCount += 0;
		}
		else
		{
			this.rowCount++;
		}
		
		this.moveTo(0, 0);
		this.setAnchor(0, 0);
	}

	/**
	 * Set the scroll position
	 */
	public final void moveTo(int scrollX, int scrollY)
	{
		this.offsetX = scrollX;
		this.offsetY = scrollY;
		
		// Offsets carry 8 fraction bits, and the shared scroll is half their whole part: 1024
		// gives 2.
		this.scrollX = this.offsetX >> (FRACTION_BITS + 1);
		this.scrollY = this.offsetY >> (FRACTION_BITS + 1);
	}
	
	/**
	 * Get the X coordinate
	 */
	public final int getX()
	{
		// This is the X of the last row, the one shifted furthest.
		return this.baseX + this.scrollX + (((this.rowCount - 1) * this.scale * this.offsetX) >> (this.shift + FRACTION_BITS));
	}

	/**
	 * Get the Y coordinate
	 */
	public final int getY()
	{
		return this.baseY + this.scrollY;
	}

	/**
	 * Get the width
	 */
	public final int getWidth()
	{
		return this.width;
	}

	/**
	 * Get the height
	 */
	public final int getHeight()
	{
		return (((this.rowCount - 1) * this.scale * this.offsetY) >> (this.shift + FRACTION_BITS)) + (this.image.getHeight() - ((this.rowCount - 1) * this.scale));
	}

	/**
	 * Set the base position
	 */
	public final void setAnchor(int baseX, int baseY)
	{
		// The base is a horizontal centre, stored as the left edge.
		this.baseX = baseX - (this.width >>> 1);
		this.baseY = baseY;
	}

	/**
	 * Paint the scroll layer
	 */
	public final void paint(Graphics graphics)
	{
		int pY = baseY + scrollY - 1;
		int posX = 0;
		int posY = 0;
		int posYAccum = 0;
		int dX = 0;
		int dW = 0;
		int pX = 0;
		int pW = 0;
		
		for (int i = 0; i < rowCount; i++)
		{
			posYAccum = i;
			
			// Row i moves by i*offsetY >> (shift + 8), so lower rows move more.
			posY = (baseY + scrollY) + ((posYAccum * offsetY) >> (shift + FRACTION_BITS));

			if (posY >= 160)
			{
				break;
			}
			
			// A row landing on the line just drawn is skipped.
			if (posY == pY)
			{
				continue;
			}
			
			posX = (baseX + scrollX) + ((posYAccum * offsetX) >> (shift + FRACTION_BITS));

			if (posX < 0)
			{
				dX = 0;
				pX = posX;
				pW = width + posX;
			}
			else
			{
				dX = posX;
				pX = 0;
				pW = width;
			}

			// Rows are cropped to the 128-pixel width; a negative posX crops from the left through
			// -pX.
			if ((dX + pW) >= 128)
			{
				pW = 128 - dX;
			}

			if (pW > 0)
			{
				Engine.drawRegionAligned(graphics, image, -pX, i, pW, 1, 0, dX, posY, 0);
			}

			// Fill the lines skipped between the previous row and this one
			if (posY > pY + 1)
			{
				for (int fill = pY + 1; fill < posY; fill++)
				{
					if (pW > 0)
					{
						Engine.drawRegionAligned(graphics, image, -pX, i, pW, 1, 0, dX, fill, 0);
					}
				}
			}

			pY = posY;
		}
	}
}
