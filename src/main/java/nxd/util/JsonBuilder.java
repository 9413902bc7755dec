package nxd.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONValue;

/** Chart data: label/value pairs, kept in the order added, as one JSON object. */
public class JsonBuilder {
    private final Map<String, String> pairs = new LinkedHashMap<>();

    /** Adds a pair; a label added again keeps its place and takes the new value. */
    public void add(String label, String value) {
        pairs.put(label, value);
    }

    public void put(String label, String value) {
        add(label, value);
    }

    /** e.g. {"00:00":"12","01:00":"7"} */
    @Override
    public String toString() {
        // Values are strings, so numbers come out quoted. json-simple escapes both labels and
        // values.
        return JSONValue.toJSONString(pairs);
    }
}
