package com.elnoren.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Stand-in: what the two native, proprietary book decoders PdgParserEx and pdzParser have in
 * common here. It holds no certificate store and makes no key: every certificate request is
 * answered as by a decoder that finds no valid certificate (null), so no book container is ever
 * opened and nothing is decrypted. The one page format it reads is its own plain one: a page
 * file that is a PNG or JPEG image; a PNG page may name the user it is bound to in a tEXt chunk
 * with the keyword "user". Real PDG pages it can't read.
 */
class PdgDecoderStandIn {
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };

	/** No certificate is found for any book, user key or device. */
	public String getCert(String path, String userKey, String did) {
		return null;
	}

	/** The metadata comes from an opened (certified) container; none is ever opened. */
	public String getMetaData() {
		return null;
	}

	/** The page counts of the opened (certified) container; none is ever opened, so none are counted. */
	public int[] getPageInfo() {
		return new int[10];
	}

	/** A container page needs the certificate's book key; no key opens a container here. */
	public byte[] getPdzPage(String path, int pageType, int pageNo, String bookKey) {
		return null;
	}

	public void setBindingInfo(String bindingInfo) {
	}

	public void setDid(String did) {
	}

	public void setUserName(String userName) {
	}

	/**
	 * The user a page file is bound to: null for a page of the plain format that names none,
	 * "" (a binding this decoder can't read) for any other or unreadable file.
	 */
	public String getBindingInfo(String pdgFile) {
		byte[] page = read(pdgFile);
		if (page == null || !(isPng(page) || isJpeg(page))) {
			return "";
		}
		return isPng(page) ? pngText(page, "user") : null;
	}

	/**
	 * The image of a page file of the plain format; null for any other file, and for a page
	 * bound to a user, which only the proprietary decoder opens.
	 */
	public byte[] decodePage(String pdgFile) {
		byte[] page = read(pdgFile);
		if (page == null || !(isPng(page) || isJpeg(page))) {
			return null;
		}
		if (isPng(page) && pngText(page, "user") != null) {
			return null;
		}
		return page;
	}

	static byte[] read(String path) {
		File f = new File(path);
		if (!f.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(f)) {
			return in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	private static boolean isPng(byte[] b) {
		if (b.length < PNG.length) {
			return false;
		}
		for (int i = 0; i < PNG.length; i++) {
			if (b[i] != PNG[i]) {
				return false;
			}
		}
		return true;
	}

	private static boolean isJpeg(byte[] b) {
		return b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8;
	}

	/** The text of the PNG's tEXt chunk with the keyword, or null. */
	private static String pngText(byte[] b, String keyword) {
		int pos = PNG.length;
		while (pos + 8 <= b.length) {
			int len = ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
			String type = new String(b, pos + 4, 4, Charset.forName("ISO-8859-1"));
			int data = pos + 8;
			if (len < 0 || data + len > b.length) {
				return null;
			}
			if (type.equals("tEXt")) {
				String text = new String(b, data, len, Charset.forName("ISO-8859-1"));
				int zero = text.indexOf('\0');
				if (zero > 0 && text.substring(0, zero).equals(keyword)) {
					return text.substring(zero + 1);
				}
			} else if (type.equals("IEND")) {
				return null;
			}
			pos = data + len + 4;
		}
		return null;
	}
}
