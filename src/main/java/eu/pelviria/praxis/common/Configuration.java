package eu.pelviria.praxis.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The settings of the program, read once from praxis.properties. A Java system property of the
 * same name overrides a key.
 */
public class Configuration {

	private static final Properties properties = new Properties();

	static {
		try (InputStream in = Configuration.class.getResourceAsStream("/praxis.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String get(String key) {
		// The system property wins over the file. The result is null when neither has the key.
		return System.getProperty(key, properties.getProperty(key));
	}
}
