package com.belvoro.capitallib.ui;

/**
 * Reads a journal article online: its reading page ("url") in the web viewer, under the "title".
 */
public class ReadOnlinePdf extends WebViewer {
}
