/*
 * Holds the client's shared icons and colours as static fields read by the drawing code;
 * CanvasLink, for one, paints a link whose state is IsMoving in PROGRAM_MOVING_COLOR rather than
 * black.
 */
package eu.pelviria.praxis.client.ui;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The icons and colours of the client. The icons are blank placeholders of icon size.
 */
public class Common {

	/**
	 * Sizes are in pixels: 32 for the larger icons, 16 for the small ones.
	 */
	public static Icon POST_IT_WORKFLOW_ICON = placeholder(32);
	public static Icon SELECTED_POST_IT_WORKFLOW_ICON = placeholder(32);
	public static Icon GEARS_ICON = placeholder(32);
	public static Icon EXCLAMATION_ICON = placeholder(16);
	public static Icon FILE_TEXT_ICON_16 = placeholder(16);
	public static Icon SELECTED_FILE_TEXT_ICON_16 = placeholder(16);
	public static Icon RED_ARROW = placeholder(16);

	public static Color SHADOW_COLOR = Color.GRAY;
	public static Color PROGRAM_BACKGROUND_COLOR = new Color(230, 230, 250);
	public static Color PROGRAM_MOVING_COLOR = new Color(200, 220, 255);
	public static Color PROGRAM_EXECUTED_COLOR = new Color(210, 210, 210);
	public static Color PROGRAM_EXEC_IN_PROGRESS_COLOR = new Color(255, 240, 150);
	public static Color RESULTS_PROGRAM_UNKNOWN = Color.LIGHT_GRAY;
	public static Color RESULTS_PROGRAM_UNSET = Color.WHITE;
	public static Color RESULTS_PROGRAM_OK = new Color(150, 230, 150);
	public static Color RESULTS_PROGRAM_ERROR = new Color(240, 120, 120);
	public static Color RESULTS_PROGRAM_NOT_EXECUTED = new Color(250, 200, 120);

	/**
	 * A new ARGB image starts fully transparent, so each icon takes up its space without showing
	 * anything; every call makes its own image.
	 */
	private static Icon placeholder(int size) {
		return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
	}
}
