/*
 * Static helpers for file work: a regex-driven tree walker that collects matching paths, a
 * command-line entry that runs it, tail reading of files in UTF-8, a lock made by polling file
 * creation, and a copy that replaces its target. Finder is handed to Files.walkFileTree, which
 * calls its visit methods for every entry. Each path is tested in absolute form with backslashes
 * turned into forward slashes, and get hands over the collected list. The tail readers print IO
 * failures to the error stream and return null instead of throwing.
 */
package org.quateria.util.files;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.input.ReversedLinesFileReader;

public class FileUtils
{
    public static class Finder extends SimpleFileVisitor<Path>
    {

        private final Pattern pattern;
        /**
         * Not final because get swaps in a fresh list after each hand-over.
         */
        private List<Path> files;

        public Finder(String pattern)
        {
            this.pattern = Pattern.compile(pattern);
            this.files = new ArrayList<>();
        }

        // Invoke the pattern matching
        // method on each file.
        void find(Path file)
        {
            // The argument is compiled as a regular expression and find matches anywhere in the
            // path, so "\.txt$" matches "C:\data\a.txt" once it reads "C:/data/a.txt".
            Matcher matcher = pattern.matcher(file.toAbsolutePath().toString().replace("\\", "/"));
            if ((file != null) && (matcher.find()))
            {
                files.add(file);
                return;
            }
        }

        public List<Path> get()
        {
            // The collected list is handed over and replaced, so a second call returns only paths
            // found since the first.
            List<Path> result = files;
            files = new ArrayList<>();
            return result;
        }

        // Invoke the pattern matching
        // method on each file.
        @Override
        public FileVisitResult visitFile(Path file,
                BasicFileAttributes attrs)
        {
            find(file);
            return FileVisitResult.CONTINUE;
        }

        // Invoke the pattern matching
        // method on each directory.
        @Override
        public FileVisitResult preVisitDirectory(Path dir,
                BasicFileAttributes attrs)
        {
            // Directories are tested as well, so the result can hold directory paths next to file
            // paths.
            find(dir);
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file,
                IOException exc)
        {
            // An unreadable entry is reported and skipped, and the walk carries on with the rest
            // of the tree.
            System.err.println(exc);
            return FileVisitResult.CONTINUE;
        }
    }

    static void usage()
    {
        System.err.println("java Find <path>"
                + " -name \"<glob_pattern>\"");
        System.exit(-1);
    }

    public static void main(String[] args) throws IOException
    {
        // Needs three arguments with "-name" second, for example "/tmp -name txt$"; otherwise
        // usage exits before args is indexed.
        if (args.length < 3 || !args[1].equals("-name"))
        {
            usage();
        }

        Path startingDir = Paths.get(args[0]);
        String pattern = args[2];

        Finder finder = new Finder(pattern);
        Files.walkFileTree(startingDir, finder);

        // Prints the whole list in its toString form on one line.
        System.out.println(finder.get());
    }

    public static ArrayList<String> readLastLines(File file, int lines_cnt)
    {
        ReversedLinesFileReader reader = null;
        ArrayList<String> linesLst = null;
        try
        {
            reader = new ReversedLinesFileReader(file, StandardCharsets.UTF_8);
            linesLst = (ArrayList<String>) reader.readLines(lines_cnt);
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Null when opening or reading failed, so callers must check before use.
        return linesLst;
    }

    public static String readLastLine(File file) throws IOException
    {
        try (ReversedLinesFileReader reader = new ReversedLinesFileReader(file, StandardCharsets.UTF_8))
        {
            // The reversed reader yields the file's last line first; the result is null for an
            // empty file or a read failure.
            return reader.readLine();
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Waits until the lock file can be created; deleting it releases the lock.
     */
    public static void lockFile(File lock) throws IOException
    {
        // createNewFile checks and creates in one step, so only one caller wins; the others poll
        // every 100 ms with no time limit.
        while (!lock.createNewFile())
        {
            try
            {
                Thread.sleep(100);
            } catch (InterruptedException e)
            {
                // The interrupt flag is restored and the wait ends as an IOException, so callers
                // that only handle IOException still stop.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("waiting for " + lock);
            }
        }
    }

    public static void copy(File source, File target) throws IOException
    {
        // An existing target is overwritten instead of causing an error.
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
