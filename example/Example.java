/*
 * Runs the library end to end from the command line, with the user id as the first argument, the
 * password as the second and PDF paths after them; it writes a fresh key pair to pubring.gpg and
 * secring.gpg, signs the PDFs, then verifies the signatures of the files that signed.
 */
import garsadex.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/* Makes a key pair, signs the PDFs named after the user id and the password, then verifies them. */
public class Example {
	public static void main(String[] args) throws Exception {
		char[] password = args[1].toCharArray();
		List<File> pdfs = new ArrayList<File>();
		List<File> sigs = new ArrayList<File>();
		for (int i = 2; i < args.length; i++) {
			pdfs.add(new File(args[i]));
		}

		Utils.generateRSAPair(args[0], password, "pubring.gpg", "secring.gpg");

		HashMap<File, Exception> failed = Utils.batchSign(pdfs, "secring.gpg", password);
		for (File pdf : pdfs) {
			if (failed.containsKey(pdf)) {
				System.out.println("not signed: " + pdf + ": " + failed.get(pdf));
			} else {
				System.out.println("signed: " + pdf);
				// Only files missing from the failure map get a signature path, made by swapping
				// .pdf for .sig as the tests' sig helper does.
				sigs.add(new File(pdf.getPath().replace(".pdf", ".sig")));
			}
		}

		Utils.batchDecompressVerify(sigs, "pubring.gpg")
			.forEach((file, result) -> System.out.println("verified " + file + ": " + result));
	}
}
