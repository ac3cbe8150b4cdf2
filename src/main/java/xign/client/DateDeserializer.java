/*
 * Gson deserializer that turns a JSON string into a Date: each pattern in DATE_FORMATS is tried in
 * order and the first successful parse wins, so "2015-03-05" fails the first pattern and matches
 * the second. If no pattern fits, the value is logged and null is returned instead of an exception
 * being thrown.
 */
package xign.client;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

class DateDeserializer implements JsonDeserializer<Date> {
    private static final Logger log = Logger.getLogger(DateDeserializer.class);
    private final String[] DATE_FORMATS = new String[]{
            "MMM dd, yyyy h:mm:ss a",
            "yyyy-MM-dd",
    };

    @Override
    public Date deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        for (String format : DATE_FORMATS) {
            try {
                // A fresh formatter per attempt shares no state between calls, and Locale.US lets
                // month names such as Mar parse under any default locale.
                return new SimpleDateFormat(format, Locale.US).parse(jsonElement.getAsString());
            } catch (ParseException ignored) {}
        }
        log.error("Un-parse-able date: \"" + jsonElement.getAsString() + "\". Supported formats: " +
                Arrays.toString(DATE_FORMATS));
        return null;
    }
}
