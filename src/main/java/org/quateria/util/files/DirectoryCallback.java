package org.quateria.util.files;

import java.nio.file.Path;
import java.nio.file.WatchEvent;

/**
 * What a FileWatcher reports about the tree it watches.
 */
public interface DirectoryCallback {

	/**
	 * kind is the watch event kind that reported the file.
	 */
	void onNewFile(Path path, WatchEvent.Kind<?> kind);

	void onNewDirectory(Path path);

	void onFileDeleted(Path path);
}
