/*
 * Wraps JDOM's SAXBuilder and XMLOutputter. Reading a file or a stream builds a Document, and any
 * parse or I/O failure becomes an InvalidXMLException of type WORKFLOW, fatal by default, carrying
 * the cause's message.
 */
package eu.pelviria.praxis.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Reads and writes XML documents.
 */
public class Facade_xml {

	public static Document read(File file) throws InvalidXMLException {
		try {
			return new SAXBuilder().build(file);
		} catch (JDOMException | IOException e) {
			// Adding the file name makes getMessage read as WORKFLOW, the name, then a colon and
			// the cause's message.
			throw (InvalidXMLException) new InvalidXMLException(InvalidXMLException.ELEMENT_TYPE.WORKFLOW)
					.setName(file.getName()).setMsg(e.getMessage()).initCause(e);
		}
	}

	public static Document read(InputStream in) throws InvalidXMLException {
		try {
			return new SAXBuilder().build(in);
		} catch (JDOMException | IOException e) {
			throw (InvalidXMLException) new InvalidXMLException(InvalidXMLException.ELEMENT_TYPE.WORKFLOW)
					.setMsg(e.getMessage()).initCause(e);
		}
	}

	public static void write(Document document, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			write(document, out, true);
		}
	}

	/**
	 * The pretty format indents the output and the raw format writes it as it is; writing to a
	 * file always uses pretty.
	 */
	public static void write(Document document, OutputStream out, boolean pretty) throws IOException {
		new XMLOutputter(pretty ? Format.getPrettyFormat() : Format.getRawFormat()).output(document, out);
	}
}
