package com.bravano.vvportal.viewer.epub.variables;

import com.bravano.vvportal.viewer.ViewerBaseState;

import java.util.ArrayList;

/**
 * The opened EPUB book. Sections are 1-based.
 */
public class ViewerEpubState extends ViewerBaseState {
    private static ViewerEpubState instance;

    /** Bookmarks of the signed-in member: {section, progress in the section}. */
    public ArrayList<float[]> epubBookmarks;
    public int readSection;
    /** 0..1 within readSection. */
    public float readProgressInSection;
    public int totalSection;
    /** Free sections in trial. */
    public int shiduSectionNum;
    public int pageBrightness;
    public int fontSize;
    public String pageColor;
    public String fontColor;
    public String epubFilePath;
    /** The font file unpacked from the epubBook asset. */
    public String fontName = "epub_font.ttf";
    public String epubFontPath;
    public boolean isLand;
    public int epubPageWidth;
    public int epubPageHeight;
    public int pageBorderTopBottom;
    public int pageBorderLeftRight;
    /** Two pages side by side: whether odd pages stand on the left. */
    public boolean isOddLeft;

    public static synchronized ViewerEpubState getInstance() {
        if (instance == null) {
            instance = new ViewerEpubState();
        }
        return instance;
    }

    /**
     * In landscape two pages stand side by side; without a cover page the book starts on the left,
     * so odd pages stand on the left.
     */
    public void initOddLeft() {
        isOddLeft = isLand && !haveCover;
    }
}
