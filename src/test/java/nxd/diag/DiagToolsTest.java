/*
 * Runs each diagnostic tool on files written at the fixed path the tool reads, and compares what
 * it prints to System.out. write creates the parent folders and writes the text as UTF-8. run
 * swaps System.out for an in-memory stream while the tool runs and puts the old stream back even
 * if the tool throws. It then removes carriage returns so the checks do not depend on the
 * platform's line ending.
 */
package nxd.diag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** The diagnostic tools read their fixed input paths, relative to the test run's scratch home. */
class DiagToolsTest {

    private static void write(String path, String text) throws Exception {
        Path p = Paths.get(path);
        Files.createDirectories(p.getParent());
        Files.write(p, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String run(Runnable tool) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            tool.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString().replace("\r", "");
    }

    @Test
    void lineToolsDedupeAndCount() throws Exception {
        write("c:/imsi/08/dd.txt", "a\nb\na\nc\n");
        // Each distinct line is printed once in first-seen order, then the count of distinct
        // lines: a, b, a, c gives a, b, c and 3.
        assertEquals("a\nb\nc\n3\n", run(() -> LineDeduper.dedupeLines(null)));

        write("c:/imsi/imsi.txt", "x\ny\nx\n");
        String out = run(() -> DuplicateCounter.countDuplicates(null));
        // x appears twice, so it is the only duplicate, and two strings are unique.
        assertTrue(out.contains("Duplicate strings: [x]") && out.contains("Number of unique strings: 2"), out);

        write("c:/imsi/uniq-line-files/list.txt", "k\nl\nk\n");
        // The test creates the res folder before the run; the result file is written there under
        // the input's name.
        Files.createDirectories(Paths.get("c:/imsi/uniq-line-files/res"));
        run(() -> LineFileConverter.convertLineFiles(null));
        // The distinct lines k and l are joined by CRLF with no line end after the last one.
        assertEquals("k\r\nl", Files.readString(Paths.get("c:/imsi/uniq-line-files/res/list.txt")));
    }

    @Test
    void extractorsPullHostsAndTranslations() throws Exception {
        write("c:/imsi/ximsi.txt", "<a href=\"http://www.example.com/page\" target=\"_blank\">x</a>\n"
                + "no link\n<a href=\"http://makeawebsitehub.com/\" target=\"_blank\">y</a>\n"
                + "<a href=\"https://shop.example.org\" target=\"_blank\">z</a>\n");
        String hosts = run(() -> HrefHostExtractor.extractHosts(null));
        assertTrue(hosts.contains("\nexample.com\n") && hosts.endsWith("\nshop.example.org\n2\n"), hosts);

        write("C:/proj-1234/02-bfilter/guipack/sandwatch-nc/signup.jsp", "<%= translate(\"Sign up\") %>\nplain\n");
        // The single translate call in signup.jsp yields a dotted id with three-digit parts
        // followed by its text; the plain line yields nothing.
        assertEquals("003.001.401 -> Sign up\n", run(() -> TranslateExtractor.extractTranslations(null)));

        write("C:/proj-1234/01-afilter/lang/kr/dict.txt", "1.22.333 -> Hello\n4 ->\nheader\n");
        // Each part of a dotted id is padded to three digits (1.22.333 becomes 001.022.333), an
        // empty text gets a space after the arrow, and a line without an arrow is printed
        // unchanged.
        assertEquals("001.022.333 -> Hello\n004 -> \nheader\n", run(() -> DictFormatter.formatDictionary(null)));
    }

    @Test
    void domainResolverGoesOnPastAFailedLine() throws Exception {
        write("c:/imsi/imsi.txt", "bad..name\nnext.example\n");
        String out = run(() -> DomainResolver.resolveDomains(new String[] { "127.0.0.1" }));
        // bad..name cannot resolve, yet the list still shows next.example after it, so one failed
        // line does not stop the run.
        assertTrue(out.contains("-- [Domain List]\nbad..name\nnext.example\n"), out);
    }

    @Test
    void tlsInfoListsProtocols() {
        // The lists come from the running JVM's TLS setup, so the checks only look for TLSv1.2 and
        // the TLS_ prefix of cipher suite names.
        assertTrue(TlsInfo.tlsProtocols().contains("TLSv1.2"));
        assertTrue(TlsInfo.tlsCipherSuites().contains("TLS_"));
    }
}
