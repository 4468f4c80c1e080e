/*
 * Resolves a configured list of Maven coordinates from two fixed remote repositories, empties and
 * recreates a lib-download folder under the project base directory, and copies each resolved
 * artifact into it under a name built from a template. It then checks that each copied file's
 * relative path appears both in Bundle-ClassPath of META-INF/MANIFEST.MF and in bin.includes of
 * build.properties. If any path is missing, the build fails with a list of them. Copying happens
 * before the checks, so the files are already in place when the build fails.
 */
package de.lanvitro.maven.plugins.dependencyresolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.interpolation.fixed.FixedStringSearchInterpolator;
import org.codehaus.plexus.interpolation.fixed.FixedValueSource;
import org.codehaus.plexus.interpolation.fixed.PrefixedObjectValueSource;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.graph.Exclusion;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mojo(name = "resolve-dependencies", threadSafe = true)
public class DependencyResolver extends AbstractMojo {

	private static final Logger LOGGER = LoggerFactory.getLogger(DependencyResolver.class);

	/**
	 * Folder name relative to the base directory, used both as the copy target and as the prefix
	 * of the entries compared against the manifest and build.properties.
	 */
	private static final String LIB_DOWNLOAD = "lib-download";

	@Parameter(readonly = true, defaultValue = "${project}")
	private MavenProject project;

	@Component
	private RepositorySystem repoSystem;

	@Parameter(defaultValue = "${repositorySystemSession}", readonly = true)
	private RepositorySystemSession repoSession;

	/**
	 * Each entry is a coordinate string parsed by DefaultArtifact, such as "g:a:1.0" or
	 * "g:a:jar:1.0", optionally prefixed with "!".
	 */
	@Parameter(property = "dependencies", required = true)
	private List<String> dependencies;

	/**
	 * Expressions of the form ${artifact.x} are resolved against the Artifact's getters, so
	 * artifactId foo with extension jar gives "foo.jar"; two artifacts that map to the same name
	 * share one file, and the later copy overwrites the earlier.
	 */
	@Parameter(property = "outputFileNameMapping", defaultValue = "${artifact.artifactId}.${artifact.extension}")
	private String outputFileNameMapping;

	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {
		CollectRequest collectRequest = new CollectRequest();
		for (String dependency : dependencies) {
			// a leading "!" resolves the dependency without its transitive dependencies
			boolean noTransitive = dependency.startsWith("!");
			// The anchor strips only a single leading "!", so "!g:a:1.0" becomes "g:a:1.0".
			String normalizedDependency = dependency.replaceAll("^!", "");
			if (noTransitive) {
				// A wildcard in all four fields matches every transitive dependency, so only the
				// named artifact itself is collected.
				List<Exclusion> exclusions = Arrays.asList(new Exclusion("*", "*", "*", "*"));
				collectRequest.addDependency(new org.eclipse.aether.graph.Dependency(new DefaultArtifact(normalizedDependency), "compile", null, exclusions));
			} else {
				collectRequest.addDependency(new org.eclipse.aether.graph.Dependency(new DefaultArtifact(normalizedDependency), "compile"));
			}
		}

		collectRequest.addRepository(new RemoteRepository.Builder("central", "default", "https://repo.maven.apache.org/maven2/").build());
		collectRequest.addRepository(new RemoteRepository.Builder("snapshots", "default", "https://oss.sonatype.org/content/repositories/snapshots/").build());

		// A null filter keeps every node, so the results include transitive artifacts as well as
		// the listed ones.
		DependencyRequest dependencyRequest = new DependencyRequest(collectRequest, null);
		List<ArtifactResult> artifactResults;
		try {
			// A resolution failure aborts the goal here, before the output folder is touched.
			artifactResults = repoSystem.resolveDependencies(repoSession, dependencyRequest).getArtifactResults();
		} catch (DependencyResolutionException e) {
			throw new MojoExecutionException(e.getMessage(), e);
		}

		Path projectPath = project.getBasedir().toPath();
		Path libDownloadPath = projectPath.resolve(LIB_DOWNLOAD);

		if (Files.isDirectory(libDownloadPath)) {
			try {
				LOGGER.info("Delete contents of {}", libDownloadPath);
				// Reverse order puts deeper paths before their parents, so files are removed
				// before their directories; the folder itself is deleted too and recreated below.
				Files.walk(libDownloadPath).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			} catch (IOException e) {
				throw new MojoExecutionException("Could not delete " + libDownloadPath, e);
			}
		}

		try {
			// Also succeeds when the directory already exists.
			Files.createDirectories(libDownloadPath);
		} catch (IOException e) {
			throw new MojoExecutionException("Could not create " + libDownloadPath, e);
		}

		for (ArtifactResult artifactResult : artifactResults) {
			Artifact artifact = artifactResult.getArtifact();
			String name = getArtifactFilename(artifact, outputFileNameMapping);
			Path destinationPath = libDownloadPath.resolve(name);
			try {
				LOGGER.info("Copy to {}", destinationPath);
				// After resolution, getFile points into the local repository.
				Files.copy(artifact.getFile().toPath(), destinationPath, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new MojoExecutionException("Could not copy to " + destinationPath, e);
			}
		}

		// Names are computed with the same template as in the copy loop, so each entry matches a
		// copied file, for example "lib-download/foo.jar".
		List<String> pathEntries = artifactResults.stream().map((r) -> {
			return LIB_DOWNLOAD + "/" + getArtifactFilename(r.getArtifact(), outputFileNameMapping);
		}).collect(Collectors.toList());

		List<String> bundleClassPath = parseBundleClassPath(projectPath.resolve(Paths.get("META-INF/MANIFEST.MF")));

		// Matching is by exact string equality, so an entry differing only in case or surrounding
		// spaces counts as missing.
		List<String> missingBundleClassPath = pathEntries.stream().filter(entry -> !bundleClassPath.contains(entry)).collect(Collectors.toList());

		List<String> binIncludes = parseBinIncludes(projectPath.resolve(Paths.get("build.properties")));

		List<String> missingBinIncludes = pathEntries.stream().filter(entry -> !binIncludes.contains(entry)).collect(Collectors.toList());

		// When nothing is missing, the goal ends without further output.
		if (missingBundleClassPath.isEmpty() && missingBinIncludes.isEmpty()) {
			return;
		}

		String shortMessage = "Missing entries in MANIFEST.MF and/or build.properties";

		String longMessage = "\n";
		if (!missingBundleClassPath.isEmpty()) {
			longMessage += "Missing entries in Bundle-ClassPath in MANIFEST.MF:\n";
			longMessage += String.join("\n", missingBundleClassPath);
			longMessage += "\n\n";
		}

		if (!missingBinIncludes.isEmpty()) {
			longMessage += "Missing entries in bin.includes in build.properties:\n";
			longMessage += String.join("\n", missingBinIncludes);
			longMessage += "\n\n";
		}

		// The long message lists each missing path on its own line, grouped by file.
		throw new MojoExecutionException(null, shortMessage, longMessage);
	}

	/**
	 * The interpolator resolves only expressions prefixed "artifact." against the given Artifact,
	 * for example ${artifact.version} through getVersion.
	 */
	static String getArtifactFilename(Artifact artifact, String template) {
		PrefixedObjectValueSource valueSource = new PrefixedObjectValueSource("artifact", artifact);
		FixedStringSearchInterpolator interpolator = FixedStringSearchInterpolator.create(new FixedValueSource[] { valueSource });
		return interpolator.interpolate(template);
	}

	/**
	 * The Manifest parser joins continuation lines before the attribute is read; a missing file, a
	 * read error or an absent attribute fails the goal.
	 */
	static List<String> parseBundleClassPath(Path manifest) throws MojoExecutionException {
		Manifest parsedManifest;
		try (FileInputStream inputStream = new FileInputStream(manifest.toFile())) {
			parsedManifest = new Manifest(inputStream);
		} catch (IOException e) {
			throw new MojoExecutionException("Could not read " + manifest);
		}

		String bundleClassPath = parsedManifest.getMainAttributes().getValue("Bundle-ClassPath");
		if (bundleClassPath == null) {
			throw new MojoExecutionException("Bundle-ClassPath is missing");
		}

		// The split does not trim, so "a.jar, b.jar" yields " b.jar" with a leading space, which
		// then fails the exact comparison.
		return Arrays.asList(bundleClassPath.split(","));
	}

	static List<String> parseBinIncludes(Path buildProperties) throws MojoExecutionException {
		Properties properties = new Properties();

		try (FileInputStream inputStream = new FileInputStream(buildProperties.toFile())) {
			properties.load(inputStream);
		} catch (IOException e) {
			throw new MojoExecutionException("Could not read " + buildProperties);
		}

		// Properties.load joins backslash-continued lines and drops the leading whitespace of each
		// continuation line, so a multi-line bin.includes arrives as one comma-separated string.
		String binIncludes = properties.getProperty("bin.includes");
		if (binIncludes == null) {
			throw new MojoExecutionException("bin.includes is missing");
		}

		// As in the manifest case, a space after a comma stays part of the entry.
		return Arrays.asList(binIncludes.split(","));
	}

}
