/*
 * Checks that subtitle parsing turns SRT cue times into milliseconds and keeps multi-line text,
 * and that a time lookup finds a cue from its start.
 */
package com.bravano.vvportal.viewer.video;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SubtitleTest {

    @Test
    public void srtTimesAndTextAreReadAndLookedUpAtTheirBoundaries() throws Exception {
        // The input opens with a byte order mark before the first cue number.
        ArrayList<VVPSubtitle> subtitles = ParseSubtitleTask.parse(new BufferedReader(new StringReader(
                "\uFEFF1\n00:00:00,000 --> 00:00:01,500\nHello\n\n2\n01:02:03,004 --> 01:02:05,000\nTwo\nrows\n")));
        assertEquals(2, subtitles.size());
        assertEquals(1500, subtitles.get(0).end);
        // 01:02:03,004 is 3600000 + 120000 + 3000 + 4 = 3723004 ms.
        assertEquals(3723004, subtitles.get(1).start);
        assertEquals("Two\nrows", subtitles.get(1).text);

        assertEquals("Hello", GetSubtitleTask.find(subtitles, 0).text);
        // 1500 is the first cue's end, so the end is excluded.
        assertNull(GetSubtitleTask.find(subtitles, 1500));
        assertEquals("Two\nrows", GetSubtitleTask.find(subtitles, 3723004).text);
        // A null list yields null instead of throwing.
        assertNull(GetSubtitleTask.find(null, 0));
    }
}
