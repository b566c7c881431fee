/*
 * Opens an EPUB zip and serves its sections to the viewer. initEpubBook reads container.xml to
 * find the OPF, maps manifest ids to zip paths, lists the spine's itemrefs as sections and
 * collects the NCX navLabel titles. The single instance shares its zip, lists and cache with every
 * caller, so initEpubBook must succeed before the other methods are used. Section text is read on
 * demand, each section's estimated page count is cached, and release closes the zip and clears all
 * of it.
 */
package com.bravano.vvportal.viewer.epub.parserepub;

import android.text.Html;
import android.util.SparseIntArray;

import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.viewer.epub.entity.EpubPageData;
import com.bravano.vvportal.viewer.epub.variables.ViewerEpubState;
import com.bravano.vvportal.worker.FileWorker;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the EPUB at ViewerEpubState.epubFilePath: container, OPF spine (the sections, 1-based) and
 * the NCX table of contents. Laying out pages is a renderer's work, which is not rebuilt here: a
 * section's page count is a plain estimate from its text length, the page size, borders and font size.
 */
public class EpubParserManager {
    private static EpubParserManager instance;

    /**
     * Open only between a successful initEpubBook and release; parse and readSectionText read
     * entries through it.
     */
    private ZipFile zip;
    /** Zip paths of the sections in reading order. */
    private final ArrayList<String> sections = new ArrayList<>();
    private final ArrayList<String> menuList = new ArrayList<>();
    /**
     * Section number to estimated page count; 0, which SparseIntArray returns for a missing key,
     * means not yet estimated.
     */
    private final SparseIntArray sectionPageCounts = new SparseIntArray();
    private boolean shidu;
    private int shiduSectionNum;

    public static synchronized EpubParserManager getInstance() {
        if (instance == null) {
            instance = new EpubParserManager();
        }
        return instance;
    }

    /** False when the file is missing or is no readable EPUB. */
    public boolean initEpubBook(boolean shidu, int shiduSectionNum) {
        // Clearing first keeps a previous book's sections, titles and page counts from mixing with
        // the new ones.
        release();
        this.shidu = shidu;
        this.shiduSectionNum = shiduSectionNum;
        try {
            zip = new ZipFile(ViewerEpubState.getInstance().epubFilePath);
            // Only the first rootfile is used; if there is none, item(0) gives null and the
            // resulting exception ends in the catch below.
            String opfPath = ((Element) parse("META-INF/container.xml").getElementsByTagNameNS("*", "rootfile").item(0))
                    .getAttribute("full-path");
            Document opf = parse(opfPath);
            HashMap<String, String> manifest = new HashMap<>();
            NodeList items = opf.getElementsByTagNameNS("*", "item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                // Hrefs are relative to the OPF's folder, so each is joined to that folder to form
                // a zip path.
                manifest.put(item.getAttribute("id"), resolve(opfPath, item.getAttribute("href")));
            }
            NodeList refs = opf.getElementsByTagNameNS("*", "itemref");
            for (int i = 0; i < refs.getLength(); i++) {
                // Spine order is reading order, so section N is sections.get(N - 1).
                sections.add(manifest.get(((Element) refs.item(i)).getAttribute("idref")));
            }
            // The spine's toc attribute names the NCX by manifest id; when the manifest has no
            // such id the menu stays empty.
            String ncxPath = manifest.get(((Element) opf.getElementsByTagNameNS("*", "spine").item(0)).getAttribute("toc"));
            if (ncxPath != null) {
                NodeList labels = parse(ncxPath).getElementsByTagNameNS("*", "navLabel");
                for (int i = 0; i < labels.getLength(); i++) {
                    menuList.add(labels.item(i).getTextContent().trim());
                }
            }
            return !sections.isEmpty();
        } catch (Exception e) {
            // Any parse or I/O error leaves no partial book behind: release closes the zip and
            // empties the lists.
            LogTool.error(e);
            release();
            return false;
        }
    }

    private Document parse(String path) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try (InputStream in = zip.getInputStream(zip.getEntry(path))) {
            return factory.newDocumentBuilder().parse(in);
        }
    }

    /**
     * Keeps basePath up to and including its last slash: resolve("OEBPS/content.opf", "ch1.html")
     * gives "OEBPS/ch1.html", while a base with no slash such as "content.opf" leaves href
     * unchanged.
     */
    private static String resolve(String basePath, String href) {
        int slash = basePath.lastIndexOf('/');
        return (slash < 0 ? "" : basePath.substring(0, slash + 1)) + href;
    }

    /** The table of contents' titles. */
    public ArrayList<String> getMenuList() {
        return menuList;
    }

    /** The section within 1..the last readable one: the free sections in trial, else all. */
    public int getValidSection(int section) {
        // Example: in trial with 3 free sections of 10, section 7 becomes 3 and 0 becomes 1;
        // outside trial, 12 becomes 10.
        int last = shidu ? Math.min(shiduSectionNum, sections.size()) : sections.size();
        return Math.max(1, Math.min(section, last));
    }

    public int getEpubSectionTotalCount() {
        return sections.size();
    }

    /** The section's text, without markup. */
    public String readSectionText(int section) {
        ZipEntry entry = zip.getEntry(sections.get(section - 1));
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileWorker.copy(in, out);
            // The head is removed before Html.fromHtml so title and style text do not count as
            // page text; (?s) lets the match span line breaks.
            String html = new String(out.toByteArray(), StandardCharsets.UTF_8).replaceAll("(?s)<head.*?</head>", "");
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        } catch (IOException e) {
            LogTool.error(e);
            // An empty text on a read error makes the page estimate fall to its minimum of 1.
            return "";
        }
    }

    /** The page that the progress (0..1) in the section falls on. */
    public EpubPageData progressToPageData(int section, float progress) {
        EpubPageData data = new EpubPageData();
        data.section = section;
        data.pageCount = getSectionPageCount(section);
        // Example: progress 0.5 in a 6-page section gives page index 3; progress 1.0 would give 6,
        // so it is capped at the last index, 5.
        data.pageIndex = Math.min((int) (progress * data.pageCount), data.pageCount - 1);
        return data;
    }

    /** Estimates the page counts of the sections within range of the page's section. */
    public void checkSectionMappingByPageData(EpubPageData pageData, int range) {
        int from = Math.max(1, pageData.section - range);
        int to = Math.min(sections.size(), pageData.section + range);
        for (int section = from; section <= to; section++) {
            // Called only to fill the cache, so later page lookups near the current section skip
            // reading and measuring text.
            getSectionPageCount(section);
        }
    }

    private int getSectionPageCount(int section) {
        int count = sectionPageCounts.get(section);
        if (count == 0) {
            ViewerEpubState es = ViewerEpubState.getInstance();
            // A font size of at least 1 keeps the divisions below from dividing by zero.
            int fontSize = Math.max(es.fontSize, 1);
            int charsPerLine = Math.max(1, (es.epubPageWidth - 2 * es.pageBorderLeftRight) / fontSize);
            // Line height is taken as 1.5 times the font size. Example: width 600, height 800,
            // left-right border 20, top-bottom border 30 and font 20 give 28 chars per line and 24
            // lines, so 672 chars per page.
            int lines = Math.max(1, (es.epubPageHeight - 2 * es.pageBorderTopBottom) * 2 / (fontSize * 3));
            int perPage = charsPerLine * lines;
            // Ceiling division with a floor of 1: with 672 chars per page, 2000 chars give 3 pages
            // and an empty section gives 1.
            count = Math.max(1, (readSectionText(section).length() + perPage - 1) / perPage);
            sectionPageCounts.put(section, count);
        }
        return count;
    }

    /**
     * Runs at the start of initEpubBook and on its failure as well; with no zip open it only
     * clears the lists and the cache.
     */
    public void release() {
        if (zip != null) {
            try {
                zip.close();
            } catch (IOException e) {
                LogTool.error(e);
            }
            zip = null;
        }
        sections.clear();
        menuList.clear();
        sectionPageCounts.clear();
    }
}
