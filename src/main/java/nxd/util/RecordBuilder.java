package nxd.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one parameterised statement that stores the put columns, and only those, into a
 * one-row settings table: "update t set c1 = ?, c2 = ?", with the values in put order.
 */
public class RecordBuilder {
    private final String table;
    private final List<String> columns = new ArrayList<>();
    private final List<Object> args = new ArrayList<>();

    public RecordBuilder(String table) {
        this.table = table;
    }

    public void put(String column, Object value) {
        columns.add(column);
        args.add(value);
    }

    public String getSql() {
        // No where clause, so every row is updated. At least one put is needed for valid SQL.
        return "update " + table + " set " + String.join(" = ?, ", columns) + " = ?";
    }

    public Object[] getArgs() {
        // Values are in the same order as the columns in getSql.
        return args.toArray();
    }
}
