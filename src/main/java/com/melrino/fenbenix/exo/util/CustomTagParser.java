/*
 * Turns playlist tag lines, passed one at a time to ParseCustomTags, into two growing lists held
 * by the one shared instance from getInstance. A program date time needs two lines: the date line
 * waits in pendingProgramDate until the next #EXTINF supplies its length. Both lists are returned
 * directly, so callers see later additions and can change the lists themselves.
 */
package com.melrino.fenbenix.exo.util;

import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects the #EXT-X-DATERANGE and #EXT-X-PROGRAM-DATE-TIME tags of a playlist, each range or
 * date once however often it is parsed. A date's end comes from the #EXTINF that follows it.
 */
public class CustomTagParser {
    /**
     * Group 1 is the attribute name and group 2 the value, which is either quoted or runs to the
     * next comma. For example, DURATION=30.5 gives DURATION and 30.5.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    private static CustomTagParser instance;

    private final List<DateRanges> dateRanges = new ArrayList<>();
    private final List<ProgramDateTime> programDateTimes = new ArrayList<>();
    /**
     * -1 means no date is waiting, and a second date line arriving before an #EXTINF replaces the
     * first.
     */
    private long pendingProgramDate = -1;

    public static synchronized CustomTagParser getInstance() {
        if (instance == null) instance = new CustomTagParser();
        return instance;
    }

    public void ParseCustomTags(String tag) throws IOException {
        if (tag.startsWith("#EXT-X-PROGRAM-DATE-TIME:")) {
            // parseXsDateTime gives ms, and the factor of 1000 stores µs.
            pendingProgramDate = Util.parseXsDateTime(tag.substring(tag.indexOf(':') + 1)) * 1000;
        } else if (tag.startsWith("#EXTINF:") && pendingProgramDate >= 0) {
            String value = tag.substring(8);
            // The duration ends at the first comma. For example, #EXTINF:6.006,title gives 6.006
            // s, so endDate is start plus 6,006,000 µs.
            double duration = Double.parseDouble(value.contains(",") ? value.substring(0, value.indexOf(',')) : value);
            ProgramDateTime date = new ProgramDateTime();
            date.startDate = pendingProgramDate;
            date.endDate = pendingProgramDate + (long) (duration * 1_000_000);
            date.duration = duration;
            // The pending date is cleared before the duplicate check, so even a date that is
            // already known uses up its #EXTINF.
            pendingProgramDate = -1;
            for (ProgramDateTime known : programDateTimes) if (known.startDate == date.startDate) return;
            programDateTimes.add(date);
        } else if (tag.startsWith("#EXT-X-DATERANGE:")) {
            DateRanges range = new DateRanges();
            // 17 is the length of the #EXT-X-DATERANGE: prefix, and attributes other than the
            // three below are matched but ignored.
            Matcher matcher = ATTRIBUTE.matcher(tag.substring(17));
            while (matcher.find()) {
                // Quotes are stripped so that quoted and bare values are read alike.
                String value = matcher.group(2).replace("\"", "");
                switch (matcher.group(1)) {
                    case "ID": range.id = value; break;
                    case "START-DATE": range.startDate = Util.parseXsDateTime(value) * 1000; break;
                    case "DURATION": range.duration = Double.parseDouble(value);
                        // For example, DURATION=30.5 gives duration 30.5 s and fenbenixDuration
                        // 30500 ms.
                        range.fenbenixDuration = Math.round(range.duration * 1000); break;
                }
            }
            // Ranges are deduplicated by ID. The first range seen with a given ID stays, and later
            // ones with that ID are dropped even if their other attributes differ.
            for (DateRanges known : dateRanges) if (known.id.equals(range.id)) return;
            dateRanges.add(range);
        }
    }

    public List<DateRanges> getDateRanges() {
        return dateRanges;
    }

    public List<ProgramDateTime> getProgramDateTimes() {
        return programDateTimes;
    }

    public static class DateRanges {
        public String id;
        /** µs since the epoch. */
        public long startDate;
        /** ms. */
        public long fenbenixDuration;
        /** s. */
        public double duration;
    }

    public static class ProgramDateTime {
        /** µs since the epoch. */
        public long startDate;
        public long endDate;
        /** s. */
        public double duration;
    }
}
