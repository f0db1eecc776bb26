/*
 * Stand-in for the AndroidPdfViewer library: told when a document has been opened, with its
 * page count.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {

    void loadComplete(int nbPages);
}
