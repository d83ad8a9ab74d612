/*
 * OpenPGP helpers on Bouncy Castle that create a key pair, sign files and check the signatures.
 * generateRSAPair writes a binary public ring and a password-encrypted secret ring; in these rings
 * the master RSA key signs and a subkey encrypts. retrieveSecretKeyFromSecring later returns that
 * signing key, and retrievePubKeyFromPubring returns the first public key, which for such rings is
 * the same master key. signFile stores each file as an armored, ZLIB-compressed, one-pass-signed
 * literal message, and decompressAndVerify reads that packet order back, writes the content beside
 * the input and checks the signature. The batch methods load a key once and reuse it for every
 * file.
 */
package garsadex;

import exceptions.GarsadexFileException;
import exceptions.GarsadexInvalidPrivKeyException;
import exceptions.GarsadexInvalidPubKeyException;
import exceptions.GarsadexInvalidSecKeyException;
import exceptions.GarsadexReadFailedException;
import exceptions.GarsadexWriteFailedExeception;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.Features;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyFlags;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.PBESecretKeyEncryptor;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.util.io.Streams;

public class Utils {
	/**
	 * Overwrites both paths if they already exist. The public ring is written first, so a failure
	 * there throws before the secret ring is written at all.
	 */
	public static void generateRSAPair(
		String id, char[] password, String pathKeyPub, String pathKeyPriv
	) throws PGPException, GarsadexWriteFailedExeception {
		// Passed as the S2K count to the secret key encryptor below, which derives the encryption
		// key from the password.
		int s2kcount = 0xc0;

		RSAKeyPairGenerator kpg = new RSAKeyPairGenerator();
		// Public exponent 0x10001, strength 0x1000 (4096 bits) and prime certainty 0x80; the same
		// generator yields the two independent key pairs below.
		kpg.init(
			new RSAKeyGenerationParameters(
				BigInteger.valueOf(0x10001), new SecureRandom(), 0x1000, 0x80
			)
		);

		// Master key, flagged below for signing and certifying; its isSigningKey is what later
		// makes retrieveSecretKeyFromSecring pick it.
		PGPKeyPair rsakp_sign =
			new BcPGPKeyPair(PGPPublicKey.RSA_SIGN, kpg.generateKeyPair(), new Date());
		PGPKeyPair rsakp_enc =
			new BcPGPKeyPair(PGPPublicKey.RSA_ENCRYPT, kpg.generateKeyPair(), new Date());

		PGPSignatureSubpacketGenerator signhashgen = new PGPSignatureSubpacketGenerator();
		signhashgen.setKeyFlags(false, PGPKeyFlags.CAN_SIGN | PGPKeyFlags.CAN_CERTIFY);
		signhashgen.setPreferredSymmetricAlgorithms(
			false, new int[] {SymmetricKeyAlgorithmTags.AES_256, SymmetricKeyAlgorithmTags.AES_192,
				SymmetricKeyAlgorithmTags.AES_128}
		);
		signhashgen.setPreferredHashAlgorithms(
			false, new int[] {HashAlgorithmTags.SHA256, HashAlgorithmTags.SHA384,
				HashAlgorithmTags.SHA512, HashAlgorithmTags.SHA224}
		);
		signhashgen.setFeature(false, Features.FEATURE_MODIFICATION_DETECTION);

		Calendar current = Calendar.getInstance();
		Calendar expiry = Calendar.getInstance();
		// YEAR has no larger field to keep fixed, so rolling it by 2 moves the date two years
		// ahead.
		expiry.roll(Calendar.YEAR, 2);
		long nmilliseconds = expiry.getTime().getTime() - current.getTime().getTime();

		// Expiry counts seconds after key creation: two non-leap years give 730 × 86,400 =
		// 63,072,000 seconds.
		signhashgen.setKeyExpirationTime(false, nmilliseconds / 1000);

		// The subkey binding signature carries only the encryption usage flags.
		PGPSignatureSubpacketGenerator enchashgen = new PGPSignatureSubpacketGenerator();
		enchashgen.setKeyFlags(false, PGPKeyFlags.CAN_ENCRYPT_STORAGE | PGPKeyFlags.CAN_ENCRYPT_COMMS);

		// The SHA-1 calculator serves as the ring generator's secret key checksum; SHA-256 drives
		// the derivation of the AES-256 key from the password.
		PGPDigestCalculator sha1Calc = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
		PGPDigestCalculator sha256Calc =
			new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA256);
		PBESecretKeyEncryptor pske =
			(new BcPBESecretKeyEncryptorBuilder(
				PGPEncryptedData.AES_256, sha256Calc, s2kcount
			)).build(password);
		// Self-certifies id with the signing pair (positive certification, SHA-1 signature) and
		// uses the hashed subpackets above with no unhashed ones. Every secret key it emits is
		// encrypted with pske.
		PGPKeyRingGenerator keyRingGen =
			new PGPKeyRingGenerator(
				PGPSignature.POSITIVE_CERTIFICATION, rsakp_sign, id, sha1Calc, signhashgen.generate(),
				null, new BcPGPContentSignerBuilder(
						rsakp_sign.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA1
					),
				pske
			);

		// Binds the encryption pair as a subkey, signed by the master key.
		keyRingGen.addSubKey(rsakp_enc, enchashgen.generate(), null);

		PGPPublicKeyRing pkr = keyRingGen.generatePublicKeyRing();

		try (
			BufferedOutputStream pubout = new BufferedOutputStream(new FileOutputStream(pathKeyPub));) {

			// Binary encoding without armor; the readers accept this because getDecoderStream
			// handles both forms.
			pkr.encode(pubout);
		} catch (IOException e) {
			throw new GarsadexWriteFailedExeception(e);
		}

		PGPSecretKeyRing skr = keyRingGen.generateSecretKeyRing();

		try (
			BufferedOutputStream secout = new BufferedOutputStream(new FileOutputStream(pathKeyPriv));) {

			skr.encode(secout);
			secout.close();
		} catch (IOException e) {
			throw new GarsadexWriteFailedExeception(e);
		}

		password = null;
	}

	/**
	 * Unlocks the signing key once, then signs each file. Returns only the failures, each as file
	 * mapped to its GarsadexFileException, so an empty map means every file was signed. A bad
	 * password throws before any file is touched. FileNotFoundException and PGPException from
	 * signFile are not caught: they end the batch and leave the remaining files unsigned.
	 */
	public static HashMap<File, Exception> batchSign(
		List<File> files, String pathKeyPriv, char[] password
	) throws GarsadexInvalidPrivKeyException, FileNotFoundException,
		GarsadexInvalidSecKeyException, PGPException, GarsadexReadFailedException {
		PGPSecretKey secKey = Utils.retrieveSecretKeyFromSecring(pathKeyPriv);
		PGPPrivateKey privKey;

		try {
			privKey =
				secKey.extractPrivateKey(
					(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())).build(password)
				);
		} catch (PGPException e) {
			throw new GarsadexInvalidPrivKeyException(e);
		}

		password = null;

		Iterator<File> it = files.iterator();
		HashMap<File, Exception> failures = new HashMap<File, Exception>();
		File file;
		while (it.hasNext()) {
			file = it.next();
			try {
				Utils.signFile(file.getPath(), secKey, privKey);
			} catch (GarsadexFileException e) {
				failures.put(file, e);
			}
		}

		secKey = null;
		privKey = null;

		return failures;
	}
	
	/**
	 * Signs one file: loads the first signing key from pathKeyPriv, unlocks it with password and
	 * delegates to the key-based overload.
	 */
	public static void signFile(
			String filepath, String pathKeyPriv, char[] password
	) throws FileNotFoundException, GarsadexInvalidSecKeyException, GarsadexInvalidPrivKeyException, PGPException, GarsadexFileException {
		PGPSecretKey secKey = Utils.retrieveSecretKeyFromSecring(pathKeyPriv);
		PGPPrivateKey privKey;

		try {
			privKey =
				secKey.extractPrivateKey(
					(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())).build(password)
				);
		} catch (PGPException e) {
			throw new GarsadexInvalidPrivKeyException(e);
		}

		password = null;
	
		Utils.signFile(filepath, secKey, privKey);
	}

	/**
	 * Writes the signed message next to filepath. It holds a compressed one-pass signature, the
	 * literal data and the signature, in the order decompressAndVerify expects.
	 */
	public static void signFile(
		String filepath, PGPSecretKey secKey, PGPPrivateKey privKey
	) throws FileNotFoundException, GarsadexFileException, PGPException {
		// Only a trailing lowercase ".pdf" is replaced: "doc.pdf" gives "doc.sig", "notes.txt"
		// gives "notes.txt.sig". A missing directory throws FileNotFoundException here, outside
		// the catch below.
		OutputStream out =
			new ArmoredOutputStream(new BufferedOutputStream(new FileOutputStream(filepath.replaceFirst("(\\.pdf)?$", ".sig"))));

		PGPSignatureGenerator sGen =
			new PGPSignatureGenerator(
				new BcPGPContentSignerBuilder(secKey.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256)
			);
		PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();

		// BINARY_DOCUMENT hashes bytes unchanged, matching the byte-by-byte update in the copy
		// loop.
		sGen.init(PGPSignature.BINARY_DOCUMENT, privKey);

		// Requires at least one user ID, otherwise it.next() throws NoSuchElementException; only
		// the first ID is recorded as signer.
		@SuppressWarnings("rawtypes")
		Iterator it = secKey.getPublicKey().getUserIDs();
		spGen.setSignerUserID(false, (String) it.next());
		sGen.setHashedSubpackets(spGen.generate());

		try {
			PGPCompressedDataGenerator compressDataGenerator =
				new PGPCompressedDataGenerator(PGPCompressedData.ZLIB);
			BCPGOutputStream bcOutputStream =
				new BCPGOutputStream(compressDataGenerator.open(out));

			// The one-pass header must precede the literal data so a reader can hash the content
			// while reading it.
			sGen.generateOnePassVersion(false).encode(bcOutputStream);

			PGPLiteralDataGenerator literalDataGenerator = new PGPLiteralDataGenerator();
			// The literal packet records the name of new File(filepath), which decompressAndVerify
			// later uses as its output file name.
			@SuppressWarnings("deprecation")
			OutputStream literalDataGenOutputStream =
				literalDataGenerator.open(
					bcOutputStream, PGPLiteralData.BINARY, new File(filepath)
				);

			int ch;
			FileInputStream fis = new FileInputStream(filepath);
			// Each byte goes both into the literal packet and into the signature hash, so the
			// signature covers exactly the stored content.
			while ((ch = fis.read()) >= 0) {
				literalDataGenOutputStream.write(ch);
				sGen.update((byte) ch);
			}

			// Closing the literal generator ends the literal packet before the signature is
			// appended. Closing the compressor then finishes the compressed stream before the
			// armor is closed.
			literalDataGenerator.close();
			fis.close();

			sGen.generate().encode(bcOutputStream);

			compressDataGenerator.close();
			out.close();
		} catch (IOException e) {
			throw new GarsadexFileException(e);
		}
	}

	/**
	 * Loads the public key once and maps each file to its Boolean verification result or to its
	 * GarsadexWriteFailedExeception. Read failures and PGPException are not caught and stop the
	 * batch.
	 */
	public static HashMap<File, Object> batchDecompressVerify(
		List<File> files, String pathKeyPub
	) throws GarsadexReadFailedException, FileNotFoundException,
		GarsadexInvalidPubKeyException, PGPException {
		PGPPublicKey pubkey = Utils.retrievePubKeyFromPubring(pathKeyPub);

		Iterator<File> it = files.iterator();
		HashMap<File, Object> success = new HashMap<File, Object>();
		File file;
		while (it.hasNext()) {
			file = it.next();
			try {
				boolean ret = Utils.decompressAndVerify(file.getPath(), pubkey);
				success.put(file, ret);
			} catch (GarsadexWriteFailedExeception e) {
				success.put(file, e);
			}
		}

		return success;
	}

	/**
	 * Checks one file: loads the first public key from pathKeyPub and delegates to the key-based
	 * overload.
	 */
	public static boolean decompressAndVerify(
		String filepath, String pathKeyPub
	) throws IOException, PGPException, GarsadexReadFailedException,
		GarsadexInvalidPubKeyException, GarsadexWriteFailedExeception {
		PGPPublicKey pubkey = Utils.retrievePubKeyFromPubring(pathKeyPub);

		return decompressAndVerify(filepath, pubkey);
	}

	/**
	 * Collects the literal content and both signature lists, writes the content beside filepath
	 * and then verifies. It returns false when either signature list is absent.
	 */
	public static boolean decompressAndVerify(
		String filepath, PGPPublicKey pubkey
	) throws GarsadexReadFailedException,
		GarsadexWriteFailedExeception, PGPException {
		InputStream input;
		try {
			input = new BufferedInputStream(new FileInputStream(filepath));
			// getDecoderStream detects ASCII armor and strips it, so armored and binary input are
			// both accepted.
			input = PGPUtil.getDecoderStream(input);
		} catch (IOException e) {
			throw new GarsadexReadFailedException(e);
		}

		PGPObjectFactory pgpF = new PGPObjectFactory(input, new JcaKeyFingerprintCalculator());

		ByteArrayOutputStream actualOutput = new ByteArrayOutputStream();
		PGPOnePassSignatureList onePassSignatureList = null;
		PGPSignatureList signatureList = null;
		PGPCompressedData compressedData;
		String originalFileName = null;

		try {
			Object o = pgpF.nextObject();

			while (o != null) {
				// A compressed packet is unwrapped by switching to a factory over its decompressed
				// stream, and its first object falls through to the checks below. If that stream
				// is empty, o is null and reaches the unknown-type throw.
				if (o instanceof PGPCompressedData) {
					compressedData = (PGPCompressedData) o;
					pgpF = new PGPObjectFactory(compressedData.getDataStream(), new JcaKeyFingerprintCalculator());
					o = pgpF.nextObject();
				}

				if (o instanceof PGPLiteralData) {
					// The whole content is buffered in memory. A second literal packet would
					// append to the same buffer and replace the file name.
					Streams.pipeAll(((PGPLiteralData) o).getInputStream(), actualOutput);
					originalFileName = ((PGPLiteralData) o).getFileName();
				} else if (o instanceof PGPOnePassSignatureList) {
					onePassSignatureList = (PGPOnePassSignatureList) o;
				} else if (o instanceof PGPSignatureList) {
					signatureList = (PGPSignatureList) o;
				} else {
					throw new PGPException("Unknown message type");
				}
				o = pgpF.nextObject();
			}
			actualOutput.close();
			input.close();
		} catch (IOException e) {
			throw new GarsadexReadFailedException(e);
		}

		byte[] output = actualOutput.toByteArray();
		try {
			// The target is the input's directory plus the last component of the literal name:
			// /data/doc.sig holding doc.pdf writes /data/doc.pdf and replaces any existing file.
			// With no literal packet, the name becomes "null". The write happens before
			// verification, whatever the result.
			Files.write(
				Paths.get(
					Paths.get(filepath).toAbsolutePath().getParent().toString() + FileSystems.getDefault().getSeparator() + new File(String.valueOf(originalFileName)).getName()
				), output
			);
		} catch (IOException e) {
			throw new GarsadexWriteFailedExeception(e);
		}

		return Utils.verify(output, onePassSignatureList, signatureList, pubkey);
	}

	/**
	 * Checks only the first one-pass signature against the first signature. The one-pass packet
	 * supplies the algorithm and hash, and the whole content is hashed in one update.
	 */
	private static boolean verify(
		byte[] output,
		PGPOnePassSignatureList onePassSignatureList,
		PGPSignatureList signatureList,
		PGPPublicKey pubkey
	) throws PGPException {
		if (onePassSignatureList == null || signatureList == null) {
			return false;
		}

		PGPOnePassSignature ops = onePassSignatureList.get(0);
		ops.init(new JcaPGPContentVerifierBuilderProvider(), pubkey);
		ops.update(output);

		PGPSignature signature = signatureList.get(0);

		if (ops.verify(signature)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Returns the first public key of the first non-empty ring, whatever its type; for rings from
	 * generateRSAPair that is the signing master key. A missing file throws FileNotFoundException
	 * from the constructor. Parse I/O errors become GarsadexReadFailedException, malformed data
	 * becomes GarsadexInvalidPubKeyException, and an empty collection ends in PGPException.
	 */
	@SuppressWarnings("unchecked")
	public static PGPPublicKey retrievePubKeyFromPubring(String pathKeyPub)
			throws FileNotFoundException, GarsadexReadFailedException, GarsadexInvalidPubKeyException, PGPException {

		InputStream KeyIn = new BufferedInputStream(new FileInputStream(pathKeyPub));

		PGPPublicKeyRingCollection pgpPub;
		try (InputStream input = PGPUtil.getDecoderStream(KeyIn);) {
			pgpPub = new PGPPublicKeyRingCollection(input, new JcaKeyFingerprintCalculator());
		} catch (IOException e) {
			throw new GarsadexReadFailedException(e);
		} catch (PGPException e) {
			throw new GarsadexInvalidPubKeyException(e);
		}

		Iterator<PGPPublicKeyRing> keyRingIter = pgpPub.getKeyRings();
		Iterator<PGPPublicKey> keyIter;
		PGPPublicKeyRing keyRing;
		PGPPublicKey key;

		while (keyRingIter.hasNext()) {
			keyRing = keyRingIter.next();

			keyIter = keyRing.getPublicKeys();
			while (keyIter.hasNext()) {
				key = keyIter.next();

				// The first key found ends the search; later keys and rings are never looked at.
				return key;
			}
		}

		throw new PGPException("No valid public key found");
	}

	/**
	 * Scans rings in order and returns the first secret key whose isSigningKey is true, so the
	 * encryption-only subkey from generateRSAPair is skipped. Errors map as in
	 * retrievePubKeyFromPubring, with GarsadexInvalidSecKeyException for malformed data and
	 * PGPException when no signing key exists.
	 */
	@SuppressWarnings("unchecked")
	public static PGPSecretKey retrieveSecretKeyFromSecring(String pathKeyPriv)
			throws FileNotFoundException, GarsadexReadFailedException, GarsadexInvalidSecKeyException, PGPException {
		InputStream keyIn = new BufferedInputStream(new FileInputStream(pathKeyPriv));

		PGPSecretKeyRingCollection pgpSec;
		try (InputStream input = PGPUtil.getDecoderStream(keyIn);) {
			pgpSec = new PGPSecretKeyRingCollection(input, new JcaKeyFingerprintCalculator());
		} catch (IOException e) {
			throw new GarsadexReadFailedException(e);
		} catch (PGPException e) {
			throw new GarsadexInvalidSecKeyException(e);
		}

		Iterator<PGPSecretKeyRing> keyRingIter = pgpSec.getKeyRings();
		Iterator<PGPSecretKey> keyIter;
		PGPSecretKeyRing keyRing;
		PGPSecretKey key;

		while (keyRingIter.hasNext()) {
			keyRing = keyRingIter.next();

			keyIter = keyRing.getSecretKeys();

			while (keyIter.hasNext()) {
				key = keyIter.next();

				if (key.isSigningKey()) {
					return key;
				}
			}
		}

		throw new PGPException("No valid key found");
	}
}
