/*
 * Reads a book's downloaded SRT subtitle file as UTF-8 and turns it into a list of timed lines,
 * which goes to the video activity on the main thread. A failed read gives null. The result is
 * kept after delivery, so each later setActivity with an activity hands over the same result
 * again.
 */
package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;

import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.activity.ContentVideoActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a downloaded SRT subtitle file. While the player is being recreated the result waits,
 * and goes to the new player once it attaches itself.
 */
public class ParseSubtitleTask extends AsyncTask<Void, Void, ArrayList<VVPSubtitle>> {
    /**
     * Matches the times on either side of the arrow; a dot is also accepted before the
     * milliseconds, and hours may have any number of digits.
     */
    private static final Pattern TIMES = Pattern.compile(
            "(\\d+):(\\d\\d):(\\d\\d)[,.](\\d{3})\\s*-->\\s*(\\d+):(\\d\\d):(\\d\\d)[,.](\\d{3})");

    private final int bookId;
    private final String url;
    private ContentVideoActivity activity;
    private ArrayList<VVPSubtitle> result;
    /**
     * Set in onPostExecute, so setActivity can tell a null result of a failed read from one not
     * yet there.
     */
    private boolean finished;

    public ParseSubtitleTask(int bookId, String url, ContentVideoActivity activity) {
        this.bookId = bookId;
        this.url = url;
        this.activity = activity;
    }

    public void setActivity(ContentVideoActivity activity) {
        this.activity = activity;
        if (activity != null && finished) {
            activity.onSubtitleParseFinish(bookId, url, result);
        }
    }

    @Override
    protected ArrayList<VVPSubtitle> doInBackground(Void... voids) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(FileTool.getSubtitleFile(bookId, url)), StandardCharsets.UTF_8))) {
            return parse(reader);
        } catch (IOException e) {
            LogTool.error(e);
            return null;
        }
    }

    /** Each block: an index line, a "start --> end" line, then text lines up to a blank line. */
    static ArrayList<VVPSubtitle> parse(BufferedReader reader) throws IOException {
        ArrayList<VVPSubtitle> subtitles = new ArrayList<>();
        VVPSubtitle subtitle = null;
        String line;
        while ((line = reader.readLine()) != null) {
            // Drops any byte-order mark and surrounding spaces first, so a marked first line or a
            // line of spaces counts as it would without them.
            line = line.replace("\uFEFF", "").trim();
            Matcher m = TIMES.matcher(line);
            // A time line opens a new entry with empty text; index lines fall through and are
            // ignored, because no entry is open before the first block or after a blank line.
            if (m.find()) {
                subtitle = new VVPSubtitle(millis(m, 1), millis(m, 5), "");
                subtitles.add(subtitle);
            } else if (line.isEmpty()) {
                subtitle = null;
            } else if (subtitle != null) {
                // Further text lines join the earlier ones with a newline.
                subtitle.text = subtitle.text.isEmpty() ? line : subtitle.text + "\n" + line;
            }
        }
        return subtitles;
    }

    private static int millis(Matcher m, int group) {
        // Example: 01:02:03,456 gives ((1*60+2)*60+3)*1000+456 = 3723456 ms.
        return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
                + Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(m.group(group + 3));
    }

    @Override
    protected void onPostExecute(ArrayList<VVPSubtitle> subtitles) {
        result = subtitles;
        finished = true;
        if (activity != null) {
            activity.onSubtitleParseFinish(bookId, url, subtitles);
        }
    }
}
