package com.bravano.vvportal.viewer.epub.entity;

/**
 * A page of an EPUB: its section (1-based), its index in that section and the section's page count.
 */
public class EpubPageData {
    public int section;
    public int pageIndex;
    public int pageCount;
}
