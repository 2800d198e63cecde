package com.fenrebex.trackkit.track;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.fenrebex.trackkit.documentprocessing.ISO8601DateParser;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that plain Gson writes in track.json. Gson writes the en-US medium date and time
 * of the writing device, whose text differs between JDKs and Android versions ("Jan 5, 2020
 * 1:02:03 PM", "Jan 5, 2020, 1:02:03 PM", a narrow no-break space before PM, or a 24-hour clock
 * without AM/PM), so each of these forms is accepted, as well as the device locale's own form and
 * ISO 8601. Writes ISO 8601, which plain Gson reads back anywhere.
 */
public class DateTypeAdapter extends TypeAdapter<Date> {

    /**
     * Tried in this order on the text with commas dropped and spaces made plain; the 12-hour form
     * comes first so that its AM/PM is not left over.
     */
    private static final String[] EN_US_PATTERNS = {"MMM d yyyy h:mm:ss a", "MMM d yyyy H:mm:ss"};

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(ISO8601DateParser.toString(value));
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String text = in.nextString();
        String plain = text.replace(',', ' ').replaceAll("[\\s\\u00a0\\u202f]+", " ").trim();
        for (String pattern : EN_US_PATTERNS) {
            Date date = parseWhole(new SimpleDateFormat(pattern, Locale.US), plain);
            if (date != null) {
                return date;
            }
        }
        Date date = parseWhole(DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT), text);
        if (date == null) {
            date = ISO8601DateParser.parse(text);
        }
        if (date == null) {
            throw new JsonSyntaxException("Unparseable date: " + text);
        }
        return date;
    }

    /**
     * @return the date when the format takes the whole text, else null.
     */
    private static Date parseWhole(DateFormat format, String text) {
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        return position.getIndex() == text.length() ? date : null;
    }
}
