package com.elnoren.reader.document;

/**
 * A position in an EPUB or TXT book that survives repagination: the read record
 * "chapter:offset" of a character.
 */
public class BookPagesInfo {
	private String record = "";

	public void setRecord(String record) {
		this.record = record;
	}

	public String getRecord() {
		return record;
	}

	@Override
	public String toString() {
		return "record=" + record;
	}
}
