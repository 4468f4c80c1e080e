/*
 * Tests DependencyResolver's two parsers against small files written into a temporary folder:
 * parseBundleClassPath reads a manifest and parseBinIncludes reads a build.properties file. Each
 * parser is checked for joining continuation lines into a list of comma-separated entries, and for
 * throwing MojoExecutionException with a message naming a missing header or an unreadable path.
 */
package de.lanvitro.maven.plugins.dependencyresolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DependencyResolverTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so tests can reuse the same
	 * file names.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Path write(String name, String content) throws IOException {
		Path file = folder.getRoot().toPath().resolve(name);
		Files.write(file, content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void parseBundleClassPathJoinsContinuationLines() throws Exception {
		// The entry "lib-download/b.jar" is split mid-word, and the single leading space of the
		// continuation line must be dropped to rejoin it. The Bundle-ClassPath after the blank
		// line belongs to a later section and must not appear in the result.
		Path manifest = write("MANIFEST.MF", "Manifest-Version: 1.0\nBundle-ClassPath: .,\n lib-download/a.jar,\n lib-downl\n oad/b.jar\n\nName: x\nBundle-ClassPath: other.jar\n");
		assertEquals(Arrays.asList(".", "lib-download/a.jar", "lib-download/b.jar"), DependencyResolver.parseBundleClassPath(manifest));
	}

	@Test
	public void parseBundleClassPathFailsOnMissingHeaderOrFile() throws Exception {
		// The only Bundle-ClassPath here sits in the named section after the blank line.
		Path manifest = write("MANIFEST.MF", "Manifest-Version: 1.0\n\nName: x\nBundle-ClassPath: other.jar\n");
		assertEquals("Bundle-ClassPath is missing", assertThrows(MojoExecutionException.class, () -> DependencyResolver.parseBundleClassPath(manifest)).getMessage());
		// This path sits in the same folder but is never written, so reading it fails.
		Path absent = manifest.resolveSibling("absent.MF");
		assertEquals("Could not read " + absent, assertThrows(MojoExecutionException.class, () -> DependencyResolver.parseBundleClassPath(absent)).getMessage());
	}

	@Test
	public void parseBinIncludesJoinsContinuationLines() throws Exception {
		// A trailing backslash continues the value, and the leading spaces or tab on the next line
		// are not part of the entry.
		Path buildProperties = write("build.properties", "bin.includes = META-INF/,\\\n               lib-download/a.jar,\\\n\tlib-download/b.jar\nsource.. = src/\n");
		assertEquals(Arrays.asList("META-INF/", "lib-download/a.jar", "lib-download/b.jar"), DependencyResolver.parseBinIncludes(buildProperties));
	}

	@Test
	public void parseBinIncludesFailsOnMissingHeaderOrFile() throws Exception {
		Path buildProperties = write("build.properties", "source.. = src/\n");
		assertEquals("bin.includes is missing", assertThrows(MojoExecutionException.class, () -> DependencyResolver.parseBinIncludes(buildProperties)).getMessage());
		Path absent = buildProperties.resolveSibling("absent.properties");
		assertEquals("Could not read " + absent, assertThrows(MojoExecutionException.class, () -> DependencyResolver.parseBinIncludes(absent)).getMessage());
	}
}
