package eu.pelviria.praxis.client.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

public class Utils {

	/**
	 * The size of the text drawn in the font; without graphics, as when a canvas is not shown yet,
	 * it is measured with a default rendering context.
	 */
	public static Dimension textDimension(Graphics2D g, Font font, String text) {
		FontRenderContext context = g != null ? g.getFontRenderContext() : new FontRenderContext(null, false, false);
		Rectangle2D bounds = font.getStringBounds(text, context);
		// Sizes are rounded up, so a width of 41.2 gives 42, and a box made to this size is not
		// narrower than its text.
		return new Dimension((int) Math.ceil(bounds.getWidth()), (int) Math.ceil(bounds.getHeight()));
	}
}
