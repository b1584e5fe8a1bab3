/*
 * Finds files and directories below a starting directory whose own name matches a glob pattern.
 * Finder is a visitor driven by Files.walkFileTree: each file, and each directory before its
 * contents, is tested and added to a list, and get hands that list over. main reads "<path> -name
 * <pattern>" from the arguments, runs one walk and prints the list.
 */
package org.quateria.cache.lib;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

	public static class Finder extends SimpleFileVisitor<Path> {

		private final PathMatcher matcher;
		private List<Path> matches;

		public Finder(String pattern) {
			matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
			matches = new ArrayList<Path>();
		}

		// Compares the glob pattern against
		// the file or directory name.
		private void addIfMatches(Path file) {
			// Only the last name element is compared, so "*.java" matches at any depth. The root
			// path has no file name, so getFileName returns null and the root is skipped.
			Path name = file.getFileName();
			if (name != null && matcher.matches(name)) {
				matches.add(file);
			}
		}

		// Return the matches
		public List<Path> get() {
			// Returns the collected list and starts an empty one, so a second call without a new
			// walk returns an empty list.
			List<Path> results = matches;
			matches = new ArrayList<Path>();
			return results;
		}

		// Invoke the pattern matching
		// method on each file.
		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
			addIfMatches(file);
			return FileVisitResult.CONTINUE;
		}

		// Invoke the pattern matching
		// method on each directory.
		@Override
		public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
			// The starting directory is tested too, so it can appear in the results.
			addIfMatches(dir);
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFileFailed(Path file, IOException exc) {
			// Entries that cannot be read are printed and skipped, and the walk carries on.
			System.err.println(exc);
			return FileVisitResult.CONTINUE;
		}

	}


	public static void main(String[] args) throws IOException {

		// Only the argument count and "-name" at index 1 are checked; any arguments after the
		// third are ignored.
		if (args.length < 3 || !args[1].equals("-name")) {
			System.err.println("java Find <path>" + " -name \"<glob_pattern>\"");
			System.exit(-1);
		}

		Path startingDir = Paths.get(args[0]);
		String pattern = args[2];

		Finder finder = new FileUtils.Finder(pattern);
		Files.walkFileTree(startingDir, finder);
		System.out.println(finder.get());

	}

}
