package eu.pelviria.praxis;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test data: the chain workflow of chain.pxw, with its input file "b a b" (one word a line).
 */
public class TestWorkflows {

	/** The workflow file's text for the given name and sort key */
	public static String chain(String name, String key) throws IOException {
		File input = File.createTempFile("words", ".txt");
		// Three words, one a line; sorted they give "a\nb\nb\n", as the tests expect.
		Files.writeString(input.toPath(), "b\na\nb\n");
		try (InputStream in = TestWorkflows.class.getResourceAsStream("/chain.pxw")) {
			// The resource's NAME, INPUT and KEY placeholders are replaced in turn; INPUT becomes
			// the path of the temporary file.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("NAME", name)
					.replace("INPUT", input.getPath()).replace("KEY", key);
		}
	}

	/** Writes the chain workflow into the workspace, where StorageManager.getWorkflow finds it */
	public static void store(File workspace, String name, String key) throws IOException {
		// The layout is <name>/current/<name>.pxw.
		File current = new File(workspace, name + "/current");
		current.mkdirs();
		Files.writeString(new File(current, name + ".pxw").toPath(), chain(name, key));
	}

	/** A fresh workspace, for this test JVM */
	public static File workspace() throws IOException {
		File workspace = Files.createTempDirectory("workspace").toFile();
		// The property is JVM-wide, so the last call wins for whatever reads it afterwards.
		System.setProperty("praxis.workspace", workspace.getPath());
		return workspace;
	}
}
