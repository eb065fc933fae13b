package com.elnoren.document;

/**
 * A book's certificate as certHandler reads it: the key that decrypts the book's pages.
 */
public class bookCert {
	private String bookKey;

	public String getBookKey() {
		return bookKey;
	}

	public void setBookKey(String bookKey) {
		this.bookKey = bookKey;
	}
}
