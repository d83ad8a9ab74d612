/*
 * Tests the Utils signing workflow against two key pairs that makePairs creates once in a shared
 * temporary directory. Every test reads the static pub and sec paths of the first pair, and
 * otherPub holds the second public key to show that verifying with the wrong signer fails. The
 * tests write small PDF-like files, sign them into .sig files, and check the armoured output, the
 * restored original, the error types for bad input, and the per-file results of the batch calls.
 */
package garsadex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import exceptions.GarsadexFileException;
import exceptions.GarsadexInvalidPrivKeyException;
import exceptions.GarsadexInvalidSecKeyException;
import exceptions.GarsadexWriteFailedExeception;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {
	@TempDir
	static Path dir;
	static String pub;
	static String sec;
	static String otherPub;

	@BeforeAll
	static void makePairs() throws Exception {
		pub = dir.resolve("pub.gpg").toString();
		sec = dir.resolve("sec.gpg").toString();
		otherPub = dir.resolve("other-pub.gpg").toString();
		Utils.generateRSAPair("Alice <alice@example.com>", password(), pub, sec);
		Utils.generateRSAPair("Bob <bob@example.com>", password(), otherPub, dir.resolve("other-sec.gpg").toString());
	}

	/**
	 * Builds a new array on each call, so each use gets its own copy of the same passphrase.
	 */
	static char[] password() {
		return "secret".toCharArray();
	}

	/**
	 * Content starts with a PDF header and includes the name, so each file's bytes differ; the
	 * written file is returned.
	 */
	static File pdf(String name) throws Exception {
		return Files.writeString(dir.resolve(name), "%PDF-1.4\n" + name + "\n%%EOF\n").toFile();
	}

	/**
	 * For one.pdf this gives one.sig in the same folder.
	 */
	static File sig(File pdf) {
		return new File(pdf.getPath().replace(".pdf", ".sig"));
	}

	@Test
	void generatesSigningKeyWithUserIdExpiryAndEncryptionSubkey() throws Exception {
		PGPPublicKeyRing ring =
			new PGPPublicKeyRing(Files.readAllBytes(Path.of(pub)), new JcaKeyFingerprintCalculator());
		Iterator<PGPPublicKey> keys = ring.getPublicKeys();
		PGPPublicKey master = keys.next();
		assertEquals("Alice <alice@example.com>", master.getUserIDs().next());
		// Valid seconds divided by 86400 gives whole days; the expiry must be 730 days, give or
		// take one.
		assertEquals(730, master.getValidSeconds() / 86400, 1);
		PGPPublicKey subkey = keys.next();
		assertFalse(subkey.isMasterKey());
		assertTrue(subkey.isEncryptionKey());
	}

	@Test
	void loadsKeysAndRejectsPublicRingAsSecretRing() throws Exception {
		PGPPublicKey pubKey = Utils.retrievePubKeyFromPubring(pub);
		PGPSecretKey secKey = Utils.retrieveSecretKeyFromSecring(sec);
		assertTrue(pubKey.isMasterKey());
		assertTrue(secKey.isSigningKey());
		assertEquals(pubKey.getKeyID(), secKey.getKeyID());
		// Extraction only succeeds if the key is locked with the same passphrase; a wrong one
		// would throw.
		secKey.extractPrivateKey(
			new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(password())
		);
		// A public ring passed where a secret ring is expected must be rejected with this specific
		// exception.
		assertThrows(GarsadexInvalidSecKeyException.class, () -> Utils.retrieveSecretKeyFromSecring(pub));
	}

	@Test
	void signsPdfIntoArmoredSig() throws Exception {
		File pdf = pdf("one.pdf");
		Utils.signFile(pdf.getPath(), sec, password());
		assertTrue(Files.readString(sig(pdf).toPath()).startsWith("-----BEGIN PGP MESSAGE-----"));

		// A non-PDF input keeps its full name plus .sig, and the input itself is left unchanged.
		Path notes = Files.writeString(dir.resolve("notes.txt"), "my notes");
		Utils.signFile(notes.toString(), sec, password());
		assertEquals("my notes", Files.readString(notes));
		assertTrue(Files.exists(dir.resolve("notes.txt.sig")));

		assertThrows(
			GarsadexInvalidPrivKeyException.class,
			() -> Utils.signFile(pdf.getPath(), sec, "wrong".toCharArray())
		);
		assertThrows(
			FileNotFoundException.class,
			() -> Utils.signFile(pdf.getPath(), dir.resolve("missing.gpg").toString(), password())
		);
	}

	@Test
	void verifiesSignerAndWritesOriginalBack() throws Exception {
		File pdf = pdf("two.pdf");
		byte[] content = Files.readAllBytes(pdf.toPath());
		Utils.signFile(pdf.getPath(), sec, password());
		// Deleting the original proves the next call writes it back from the signed message.
		Files.delete(pdf.toPath());

		assertTrue(Utils.decompressAndVerify(sig(pdf).getPath(), pub));
		assertArrayEquals(content, Files.readAllBytes(pdf.toPath()));
		// Checking the first pair's signature against the second pair's key yields false rather
		// than an exception.
		assertFalse(Utils.decompressAndVerify(sig(pdf).getPath(), otherPub));
	}

	@Test
	void unsignedMessageIsFalseAndItsFileStaysInTheSigFolder() throws Exception {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		// A bare literal packet, four bytes long, with no signature and a name that points one
		// folder up.
		try (OutputStream literal =
			new PGPLiteralDataGenerator().open(message, PGPLiteralData.BINARY, "../escaped.pdf", 4, new Date())) {
			literal.write("data".getBytes());
		}
		Path in = Files.createDirectories(dir.resolve("in"));
		Path sig = Files.write(in.resolve("unsigned.sig"), message.toByteArray());

		// An unsigned message yields false, yet its content is still written, and only beside the
		// sig file, not in the parent folder.
		assertFalse(Utils.decompressAndVerify(sig.toString(), pub));
		assertFalse(Files.exists(dir.resolve("escaped.pdf")));
		assertEquals("data", Files.readString(in.resolve("escaped.pdf")));
	}

	@Test
	void batchSignReturnsOnlyFailures() throws Exception {
		File good = pdf("three.pdf");
		File missing = dir.resolve("missing.pdf").toFile();

		// The missing file should be the only key, mapped to the file exception, while the good
		// file is signed normally.
		Map<File, Exception> failed = Utils.batchSign(List.of(good, missing), sec, password());

		assertEquals(Set.of(missing), failed.keySet());
		assertInstanceOf(GarsadexFileException.class, failed.get(missing));
		assertTrue(Utils.decompressAndVerify(sig(good).getPath(), pub));
	}

	@Test
	void batchVerifyGivesEachResultOrWriteFailure() throws Exception {
		File good = pdf("four.pdf");
		File blocked = pdf("five.pdf");
		Utils.batchSign(List.of(good, blocked), sec, password());
		// Putting a directory where five.pdf was makes writing the restored content fail, so that
		// entry holds the exception instead of a boolean.
		Files.delete(blocked.toPath());
		assertTrue(blocked.mkdir());

		Map<File, Object> results = Utils.batchDecompressVerify(List.of(sig(good), sig(blocked)), pub);

		assertEquals(true, results.get(sig(good)));
		assertInstanceOf(GarsadexWriteFailedExeception.class, results.get(sig(blocked)));
	}
}
