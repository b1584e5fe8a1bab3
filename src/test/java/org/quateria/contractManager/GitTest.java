/*
 * Checks GitManager and DocumentManager against a bare repository reached by a file URL.
 * GitManager clones, adds, commits and pushes a contract as the publisher. DocumentManager then
 * syncs it into the node's copy and accepts it only when the given sign, the Base64 of the file's
 * SHA-256, matches. A second push checks that a later sync pulls the change.
 */
package org.quateria.contractManager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.util.Logger;

class GitTest {

	@TempDir
	Path dir;

	@Test
	void documentManagerClonesTheRepositoryAndChecksTheSign() throws Exception {
		// a bare repository holding one contract, reached by a file URL
		Path remote = dir.resolve("remote/contracts.git");
		// The bare repository starts empty; the JGit handle is closed at once.
		Git.init().setBare(true).setDirectory(remote.toFile()).call().close();
		GitManager publisher = new GitManager(remote.toUri().toString(), dir.resolve("publisher").toString(),
				new Logger(dir.toString()), "user", "pass");
		// The publisher clones the empty repository into its own working folder.
		assertTrue(publisher.cloneOrPull());
		byte[] contract = "function f() { return 1; }".getBytes();
		Files.write(dir.resolve("publisher/hello.js"), contract);
		assertTrue(publisher.add("hello.js"));
		assertTrue(publisher.commit("add hello.js", "publisher"));
		assertTrue(publisher.push());

		// The expected sign is the Base64 of the SHA-256 of the contract bytes.
		byte[] sign = Base64.getEncoder().encode(MessageDigest.getInstance("SHA-256").digest(contract));
		// Given the remote folder and the name contracts, it reaches the repository the publisher
		// pushed to.
		DocumentManager documents = new DocumentManager(dir.resolve("remote").toUri().toString(), "contracts", "user",
				"pass", new Logger(dir.resolve("node").toString()));
		// A sign that does not match the file's digest makes sync return false.
		assertFalse(documents.sync("hello.js", "wrong".getBytes()));
		assertTrue(documents.sync("hello.js", sign));
		assertArrayEquals(contract, Files.readAllBytes(documents.getFilePath("hello.js")));

		// a change pushed by the publisher reaches the node's copy by a pull
		Files.writeString(dir.resolve("publisher/hello.js"), "function f() { return 2; }");
		assertTrue(publisher.add("hello.js"));
		assertTrue(publisher.commit("change hello.js", "publisher"));
		assertTrue(publisher.push());
		// getSign returns the raw digest, so it is Base64-encoded here to match the form used at
		// 526.
		byte[] newSign = Base64.getEncoder().encode(DocumentManager.getSign(dir.resolve("publisher/hello.js").toString()));
		// The sync pulls the new commit, and the sign is checked against the changed file.
		assertTrue(documents.sync("hello.js", newSign));
		assertEquals("function f() { return 2; }", Files.readString(documents.getFilePath("hello.js")));
	}
}
