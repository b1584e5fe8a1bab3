/*
 * Watches a directory tree and reports file creation, change and deletion to a DirectoryCallback.
 * The constructor creates the directory if needed and registers it and every subdirectory with one
 * WatchService, reporting files already present as new. Callbacks can therefore fire from inside
 * the constructor, before run starts. run then blocks on the service and maps each event to
 * onNewFile, onNewDirectory or onFileDeleted. The files list holds known file paths, so that a
 * file found both while registering and through an event is reported only once by the registration
 * scan.
 */
package org.quateria.util.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;

import org.quateria.util.Logger;

public class FileWatcher implements Runnable
{
    private Logger logger = null;
    private WatchService watchService;
    private DirectoryCallback callback;
    /**
     * Absolute paths of non-directory entries reported as new; delete events remove them again.
     */
    private ArrayList<Path> files = new ArrayList<Path>();

    /**
     * Construct the FileWatcher object.
     *
     * @param path Path of the directory to watch.
     * @param logger For logging purposes.
     * @param callback For calling callback methods on file operations.
     * @throws IOException if the watch service can not be started.
     */
    public FileWatcher(Path path, Logger logger, DirectoryCallback callback) throws IOException
    {
        this.logger = logger;
        this.callback = callback;

        // The service belongs to the default file system, so the watched path must come from it
        // too.
        this.watchService = FileSystems.getDefault().newWatchService();
        File pathObj = path.toFile();
        if (!pathObj.exists())
        {
            // If the directory cannot be made, the walk in registerRecursive fails and the
            // constructor throws IOException.
            pathObj.mkdirs();
        }

        registerRecursive(path);

    }

    @Override
    public void run()
    {
        WatchKey watchKey;
        try
        {
            // take blocks until a key has events and never returns null, so the loop ends only by
            // interruption.
            while ((watchKey = watchService.take()) != null)
            {
                for (WatchEvent<?> event : watchKey.pollEvents())
                {
                    // OVERFLOW events match none of the three branches below and are ignored.
                    @SuppressWarnings("unchecked")
                    WatchEvent<Path> pathEvent = (WatchEvent<Path>) event;
                    // A modify event is passed to onNewFile too, so callers receive the event kind
                    // to tell it apart; the path is listed once.
                    if (pathEvent.kind() == StandardWatchEventKinds.ENTRY_MODIFY)
                    {
                        // The key's watchable is the registered directory and the context is a
                        // relative name, so /data/in with a.txt gives /data/in/a.txt.
                        Path folder = (Path) watchKey.watchable();
                        Path eventPath = pathEvent.context();
                        Path absolutePath = folder.resolve(eventPath);
                        File observedFile = new File(absolutePath.toString());
                        // Modify events on directories, raised when their contents change, are
                        // skipped.
                        if (!observedFile.isDirectory())
                        {
                            if (!files.contains(absolutePath)) files.add(absolutePath);
                            this.callback.onNewFile(absolutePath, pathEvent.kind());
                        }
                    } else if (pathEvent.kind() == StandardWatchEventKinds.ENTRY_CREATE)
                    {
                        Path folder = (Path) watchKey.watchable();
                        Path eventPath = pathEvent.context();
                        Path absolutePath = folder.resolve(eventPath);
                        File observedFile = new File(absolutePath.toString());
                        // The type is checked when the event is handled, so an entry already gone
                        // by then is treated as a file.
                        if (observedFile.isDirectory())
                        {
                            this.callback.onNewDirectory(absolutePath);
                            logger.log_srvMsg("QuateriaUtil", "FileWatcher", Logger.INFO, "register directory: " + absolutePath.toAbsolutePath().toString());
                            // A watch key covers one directory only, so each new subdirectory must
                            // be registered; registering also reports any files already inside it.
                            // One that is gone or unreadable by then is logged and the others are
                            // still watched.
                            try
                            {
                                registerRecursive(absolutePath);
                            } catch (IOException ex)
                            {
                                logger.log_srvMsg("QuateriaUtil", "FileWatcher", Logger.ERR, ex);
                            }
                        } else
                        {
                            // The callback runs before the path is recorded.
                            this.callback.onNewFile(absolutePath, pathEvent.kind());
                            this.files.add(absolutePath);
                        }
                    } else if (pathEvent.kind() == StandardWatchEventKinds.ENTRY_DELETE)
                    {
                        Path folder = (Path) watchKey.watchable();
                        Path eventPath = pathEvent.context();
                        Path absolutePath = folder.resolve(eventPath);
                        File observedFile = new File(absolutePath.toString());
                        // A deleted path no longer exists, so isDirectory is false and a deleted
                        // directory also reaches onFileDeleted.
                        if (!observedFile.isDirectory())
                        {
                            this.files.remove(absolutePath);
                            this.callback.onFileDeleted(absolutePath);
                        }
                    }
                }
                // Without reset the key is not queued again and this directory's later events are
                // never delivered.
                watchKey.reset();
            }
        } catch (InterruptedException ex)
        {
            // Interruption is how the thread is stopped; the flag is restored for the thread's
            // owner.
            logger.log_srvMsg("QuateriaUtil", "FileWatcher", Logger.ERR, ex);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The walk visits rootPath and every directory below it, registering each one for create,
     * modify and delete events.
     */
    private void registerRecursive(final Path rootPath) throws IOException
    {
        // register all subfolders
        Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
            {
                logger.log_srvMsg("QuateriaUtil", "FileWatcher", Logger.INFO, "register directory: " + dir.toAbsolutePath().toString());
                dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
                // Registering before scanning means a file created in between can be reported both
                // here and by an event; the files list stops only the scan from repeating it.
                addFiles(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void addFiles(Path dir)
    {
        File dirObj = dir.toFile();
        File[] files = dirObj.listFiles();
        // listFiles returns null if the directory vanished or cannot be read: nothing to report.
        if (files == null) return;
        for (File file : files)
        {
            // Subdirectories are left to the walk, and files already recorded, for instance by an
            // earlier modify event, are not reported again.
            if (!file.isDirectory() && !this.files.contains(file.toPath()))
            {
                this.files.add(file.toPath());
                this.callback.onNewFile(file.toPath(), StandardWatchEventKinds.ENTRY_CREATE);
            }
        }
    }
}
