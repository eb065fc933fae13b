package com.elnoren.util;

/**
 * Stand-in for the native, proprietary PDG/PDZ book decoder that the reader names
 * (com.elnoren.util.PdgParserEx). See PdgDecoderStandIn: it finds no valid certificate for any
 * book and reads only its own plain page format, so the reader's certificate and binding checks
 * refuse every real book as its code says.
 */
public class PdgParserEx extends PdgDecoderStandIn {

	/**
	 * The kind of book container, from the file's first bytes: 2 a PDF-based book ("%PDF"), 5 a
	 * zipped (EPUB-based) one, 1 any other existing file, 0 an unreadable one.
	 */
	public int getBookType(String path) {
		byte[] b = read(path);
		if (b == null) {
			return 0;
		}
		if (b.length >= 4 && b[0] == '%' && b[1] == 'P' && b[2] == 'D' && b[3] == 'F') {
			return 2;
		}
		if (b.length >= 4 && b[0] == 'P' && b[1] == 'K' && b[2] == 3 && b[3] == 4) {
			return 5;
		}
		return 1;
	}

	/** Decrypting a PDZX into an EPUB needs the certificate's book key; no key opens one here. */
	public void getOutputFile(String inPath, String outPath, String bookKey) {
	}
}
