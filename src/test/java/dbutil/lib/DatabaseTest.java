/*
 * Checks Database against in-memory H2. The first test runs a create, insert and query round trip,
 * passing parameters both as varargs and as an Object array. The second wraps a real H2 connection
 * in a proxy so every Statement that update creates can be counted and checked. Each test uses its
 * own named in-memory database, so their tables never clash.
 */
package dbutil.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DatabaseTest {

    @Test
    void roundTripWithLooseParameters() {
        try (Database db = new Database()) {
            // connectH2 and update report failure by returning false rather than throwing.
            assertTrue(db.connectH2("jdbc:h2:mem:database-test", "sa", ""));
            assertTrue(db.update("create table item (id int primary key, name varchar(50), flag varchar(5))"));

            assertTrue(db.update("insert into item values (?, ?, ?)", 1, "one", "TRUE"));
            assertTrue(db.update("insert into item values (?, ?, ?)", 2, "two", "FALSE"));
            assertTrue(db.update("insert into item values (?, ?, ?)", new Object[] {3, "three", "TRUE"}));
            // The duplicate primary key 1 makes update return false instead of throwing.
            assertFalse(db.update("insert into item values (?, ?, ?)", 1, "dup", "TRUE"));

            assertEquals("two", db.queryString("select name from item where id = ?", 2));
            assertEquals(2, db.queryInt("select count(*) from item where flag = ?", "TRUE"));
            assertEquals(3, db.queryInt("select id from item where name = ?", new Object[] {"three"}));
            // When no row matches, queryString gives "" and queryRowSet gives null.
            assertEquals("", db.queryString("select name from item where id = ?", 9));
            assertNull(db.queryRowSet("select * from item where id = ?", 9));

            List<String> trueNames = new ArrayList<>();
            // try-with-resources closes the RowSet. str2bool reads the "TRUE"/"FALSE" text, so
            // only ids 1 and 3 are collected.
            try (RowSet rs = db.openRowSet("select * from item where id >= ? order by id", 1)) {
                while (rs.next()) {
                    if (rs.str2bool("flag")) {
                        trueNames.add(rs.getString("name"));
                    }
                }
            }
            assertEquals(List.of("one", "three"), trueNames);
        }
    }

    @Test
    void updateClosesItsStatementWhetherItWorksOrNot() throws Exception {
        List<Statement> made = new ArrayList<>();
        // The real connection is opened outside Database so the proxy can sit between the two.
        Connection real = DriverManager.getConnection("jdbc:h2:mem:database-test-close", "sa", "");
        try (Database db = new Database()) {
            db.setConnection((Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { Connection.class }, (proxy, m, args) -> {
                        // Every Connection call is forwarded to the real connection, and any
                        // Statement it returns is recorded.
                        Object o = m.invoke(real, args);
                        if (o instanceof Statement) {
                            made.add((Statement) o);
                        }
                        return o;
                    }));
            assertTrue(db.update("create table item (id int primary key)"));
            assertTrue(db.update("insert into item values (?)", 1));
            assertFalse(db.update("insert into item values (?)", 1));
            // Three update calls make three statements, the failing duplicate insert among them,
            // and each one must end up closed.
            assertEquals(3, made.size());
            for (Statement s : made) {
                assertTrue(s.isClosed());
            }
        }
    }
}
