package eu.pelviria.praxis.client.ui.dialog;

/**
 * Annotations of programs and workflows.
 */
public class AnnotationDialog {

	/** The annotation with its line breaks made "\n" and its surrounding blanks removed */
	public static String formatTextForDisplay(String text) {
		// "\r\n" is replaced first; otherwise each would become two line breaks.
		return text.replace("\r\n", "\n").replace('\r', '\n').trim();
	}
}
