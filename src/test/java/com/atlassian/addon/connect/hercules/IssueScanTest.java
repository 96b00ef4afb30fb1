package com.atlassian.addon.connect.hercules;

import com.atlassian.addon.connect.hercules.jira.model.Attachment;
import com.atlassian.addon.connect.hercules.jira.model.Issue;
import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.RarMatcherFactory;
import com.atlassian.addon.connect.hercules.matcher.compressed.multientry.stream.MultipleEntryArchiveStream;
import com.atlassian.addon.connect.hercules.scanitem.AttachmentScanItem;
import com.atlassian.addon.connect.hercules.service.model.Configuration;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import static com.atlassian.addon.connect.hercules.Archives.bzip2;
import static com.atlassian.addon.connect.hercules.Archives.gzip;
import static com.atlassian.addon.connect.hercules.Archives.rar;
import static com.atlassian.addon.connect.hercules.Archives.tar;
import static com.atlassian.addon.connect.hercules.Archives.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 12 and 13: scanning an issue's description and attachments of every kind.
 */
public class IssueScanTest extends HerculesTestSupport {

    private static final byte[] LOG = ("2014-05-01 INFO started\njava.lang.OutOfMemoryError: Java heap space\n2014-05-01 INFO running\n"
            + "org.hibernate.exception.JDBCConnectionException: lost\njava.lang.OutOfMemoryError: Java heap space\n").getBytes(StandardCharsets.UTF_8);
    private static final String LOG_MATCHES = "[P-002 4-4 x1, P-001 2-5 x2]";
    /**
     * With no times given, every zip entry is dated ENTRY_TIME.
     */
    private static final Map<String, Long> NO_TIMES = Collections.emptyMap();

    @Test
    public void scansAReportedIssueStoresItsResultsAndComments() {
        // Project 10000 and issue DEMO-1 come from the stub data; the empty groups let everyone,
        // and notifications are on.
        configure(10000, "", "", true);
        JsonNode items = json(200, issueCreated("admin", "DEMO-1"));
        // The zip's application.xml is stored with no matches, and the key order comes from
        // matchesByEntry's sorting.
        assertEquals("{Description=[P-001 3-3 x1], server.log=[P-002 12-12 x1, P-001 8-10 x2], support.zip (/application.xml)=[], "
                + "support.zip (/logs/atlassian-jira.log)=[P-002 3-3 x1]}", matchesByEntry(items).toString());

        // Index 2 is the third item in the order the response lists them, not the sorted order
        // above.
        JsonNode properties = items.get(2).path("propertyScanResult");
        assertEquals("{\"title.instanceinfo\":[{\"server.id\":\"ABCD-1234\"}],\"title.jvm\":[{\"java.vendor\":\"Oracle Corporation\",\"java.version\":\"1.7.0_51\"}]}",
                properties.path("propertySets").toString());
        List<String> plugins = Lists.newArrayList();
        for (JsonNode plugin : properties.path("plugins")) {
            plugins.add(plugin.path("key").textValue() + " " + plugin.path("compatibility").textValue());
        }
        assertEquals("[com.example.good COMPATIBLE, com.example.old NOT_COMPATIBLE, com.example.unknown PLUGIN_NOT_FOUND_MPAC, "
                + "com.atlassian.jira.core IGNORED]", plugins.toString());

        List<String> comments = jira.getComments("DEMO-1");
        // One comment is posted for the scan, however many items matched.
        assertEquals(1, comments.size());
        String comment = play.libs.Json.parse(comments.get(0)).path("body").textValue();
        assertTrue(comment, comment.startsWith("Hi Ada Admin,\n\nKnown problems were found in the description and the attachments"));
        assertTrue(comment, comment.contains("* server.log\n* support.zip (/application.xml)\n"));
        // Each linked problem appears exactly once, although P-001 matched in both the description
        // and server.log.
        assertEquals(comment, 1, StringUtils.countMatches(comment, "* [Out of memory in the JVM|https://kb.example.com/oom]"));
        assertEquals(comment, 1, StringUtils.countMatches(comment, "* [Database connection lost|https://kb.example.com/jdbc]"));

        // An update event rescans DEMO-1: the stored matches must equal those of the first scan,
        // and a second comment is posted.
        JsonNode again = json(200, call("POST", "/events/issue", map("webhookEvent", "jira:issue_updated",
                "user", map("name", "admin"), "issue", map("key", "DEMO-1"))));
        assertEquals(matchesByEntry(items), matchesByEntry(again));
        assertEquals(2, jira.getComments("DEMO-1").size());
    }

    @Test
    public void postsNoCommentWhenNotificationsAreOffOrNothingMatched() throws Exception {
        // With notifications off, no comment is posted even though DEMO-1 has matches.
        configure(10000, "", "", false);
        json(200, issueCreated("admin", "DEMO-1"));
        assertEquals(0, jira.getComments("DEMO-1").size());

        // A second project is configured so that SUP-1 is scanned. A description with no match
        // still gives a Description item, and no comment follows.
        configure(10001, "", "", true);
        issue("SUP-1", 10500, 10001, "Nothing wrong here.");
        assertEquals("{Description=[]}", matchesByEntry(json(200, issueCreated("admin", "SUP-1"))).toString());
        assertEquals(0, jira.getComments("SUP-1").size());
    }

    @Test
    public void issuesOfUnconfiguredProjectsAreNotScanned() throws Exception {
        // Only project 10000 is configured, so SUP-2 in 10001 gives an empty result list and no
        // comment, despite its matching content.
        configure(10000, "", "", true);
        issue("SUP-2", 10501, 10001, "java.lang.OutOfMemoryError", attachment("server.log", LOG));
        assertEquals(0, json(200, issueCreated("admin", "SUP-2")).size());
        assertEquals(0, jira.getComments("SUP-2").size());
        // The deleted event is refused with 400.
        assertEquals(400, play.test.Helpers.status(call("POST", "/events/issue", map("webhookEvent", "jira:issue_deleted",
                "user", map("name", "admin"), "issue", map("key", "DEMO-1")))));
    }

    @Test
    public void scansEveryArchiveKind() throws Exception {
        configure(10000, "", "", false);
        Map<String, byte[]> logs = ImmutableMap.of("app.log", LOG);
        // A null description leaves only the nine attachments, each holding LOG in a different
        // wrapper; plugin.jar is a zip under another name.
        issue("DEMO-2", 10502, 10000, null,
                attachment("app.log", LOG), attachment("app.log.gz", gzip(LOG)), attachment("app.log.bz2", bzip2(LOG)),
                attachment("logs.zip", zip(logs, NO_TIMES)), attachment("plugin.jar", zip(logs, NO_TIMES)),
                attachment("logs.tar", tar(logs)), attachment("logs.tar.gz", gzip(tar(logs))),
                attachment("logs.tar.bz2", bzip2(tar(logs))), attachment("logs.rar", rar(logs)));

        Map<String, List<String>> matches = matchesByEntry(json(200, issueCreated("admin", "DEMO-2")));
        // The tar.gz and tar.bz2 types are disabled by default: scanned only when chosen.
        assertEquals("[app.log, app.log.bz2, app.log.gz, logs.rar (/app.log), logs.tar (/app.log), logs.zip (/app.log), "
                + "plugin.jar (/app.log)]", matches.keySet().toString());
        // Every kept entry must give exactly LOG_MATCHES.
        for (List<String> entryMatches : matches.values()) {
            assertEquals(LOG_MATCHES, entryMatches.toString());
        }
    }

    @Test
    public void leavesOutLargeAndIgnorableFilesAndEntriesPastTheLimit() throws Exception {
        configure(10000, "", "", false);
        // The limits for this test are attachmentMaxSize 1 and archiveMaxEntryCount 2, both sent
        // as strings.
        json(200, call("POST", "/limits?user_id=admin", map("attachmentMaxSize", "1", "archiveMaxEntryCount", "2")));
        // 27 bytes repeated 50,000 times, 1,350,000 bytes in all.
        byte[] large = (StringUtils.repeat("java.lang.OutOfMemoryError\n", 50000)).getBytes(StandardCharsets.UTF_8);
        Map<String, byte[]> entries = ImmutableMap.<String, byte[]>builder().put("old.log", LOG).put("huge.log", large)
                .put("new.log", LOG).put("entities.xml", LOG).put("mid.log", LOG).build();
        // new.log has no time here, so it is dated ENTRY_TIME; in time order the entries run old,
        // mid, new, huge, entities.
        Map<String, Long> times = ImmutableMap.of("old.log", Archives.ENTRY_TIME - 200000, "mid.log", Archives.ENTRY_TIME - 100000,
                "huge.log", Archives.ENTRY_TIME + 100000, "entities.xml", Archives.ENTRY_TIME + 200000);
        // screenshot.png holds LOG yet is expected to be skipped, as is large.log.
        issue("DEMO-3", 10503, 10000, null, attachment("large.log", large), attachment("screenshot.png", LOG),
                attachment("many.zip", zip(entries, times)));

        // huge.log and entities.xml are expected to be left out, and of old, mid and new only the
        // two latest, mid and new, are kept under the count limit of 2.
        assertEquals("[many.zip (/mid.log), many.zip (/new.log)]",
                matchesByEntry(json(200, issueCreated("admin", "DEMO-3"))).keySet().toString());
    }

    @Test
    public void aStalledRarReaderDoesNotHoldUpOtherRarReaders() throws Exception {
        // 27,000 bytes in a single RAR entry.
        final byte[] content = StringUtils.repeat("java.lang.OutOfMemoryError\n", 1000).getBytes(StandardCharsets.UTF_8);
        File file = temporaryFolder.newFile("big.rar");
        FileUtils.writeByteArrayToFile(file, rar(ImmutableMap.of("big.log", content)));
        Issue issue = new Issue(1L, "DEMO-5", null, 10000L, null, null, null, null, null, Collections.<Attachment>emptyList());
        // The attachment already holds the file, so nothing is downloaded.
        AttachmentScanItem item = new AttachmentScanItem(issue, new Attachment(2L, "big.rar", null, file, null));
        RarMatcherFactory factory = new RarMatcherFactory(new Configuration(1 << 20, 30), null);

        // The stalled stream is opened first, and its entry reader is not read until the end of
        // the test.
        MultipleEntryArchiveStream stalled = factory.createStream(item);
        stalled.getNextEntry(false);
        Reader stalledReader = stalled.getEntryReader(); // left unread: its worker waits on the full pipe
        // A second stream over the same item, from the same factory.
        final MultipleEntryArchiveStream other = factory.createStream(item);
        other.getNextEntry(false);
        // Read on another thread, so a block shows up as a timeout instead of hanging the test
        // thread.
        Future<String> read = Executors.newSingleThreadExecutor().submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return IOUtils.toString(other.getEntryReader());
            }
        });
        // Fails with a TimeoutException if the second reader is held up for more than 10 seconds.
        assertEquals(new String(content, StandardCharsets.UTF_8), read.get(10, TimeUnit.SECONDS));
        // Draining the first reader lets its worker finish.
        IOUtils.toString(stalledReader);
    }

    @Test
    public void scansChosenAttachmentsWithAChosenMatcherType() throws Exception {
        configure(10000, "", "", false);
        Map<String, byte[]> logs = ImmutableMap.of("app.log", LOG);
        // Ids follow the order of the attachment() calls: dump.dat is 20000, logs.tgz 20001 and
        // logs.tar.bz2 20002. dump.dat holds gzip content under a name that gives no hint of its
        // type.
        issue("DEMO-4", 10504, 10000, null, attachment("dump.dat", gzip(LOG)), attachment("logs.tgz", gzip(tar(logs))),
                attachment("logs.tar.bz2", bzip2(tar(logs))));

        // Eight matcher types are available.
        assertEquals(8, json(200, call("GET", "/matchers")).size());
        // No type is detected for dump.dat, so matcherType is JSON null.
        assertTrue(json(200, call("GET", "/issues/DEMO-4/attachments/20000/matcher?user_id=admin")).path("matcherType").isNull());
        // logs.tgz is detected as TAR.GZ archive, although that type is left out of automatic
        // scans.
        assertEquals("TAR.GZ archive", json(200, call("GET", "/issues/DEMO-4/attachments/20001/matcher?user_id=admin")).path("matcherType").textValue());

        // With a chosen type, each attachment is read that way. dump.dat read as gzip gives an
        // entry under its own name, and the tar archives give entries named with their inner path.
        JsonNode items = json(200, call("POST", "/issues/DEMO-4/scan?user_id=admin",
                map("attachments", Lists.newArrayList(map("id", 20000, "matcherType", "GZip archive"),
                        map("id", 20001, "matcherType", "TAR.GZ archive"), map("id", 20002, "matcherType", "TAR.BZ2 archive")))));
        assertEquals("{dump.dat=" + LOG_MATCHES + ", logs.tar.bz2 (/app.log)=" + LOG_MATCHES + ", logs.tgz (/app.log)=" + LOG_MATCHES + "}",
                matchesByEntry(items).toString());
        // An attachment id the issue does not have gives 404.
        assertEquals(404, play.test.Helpers.status(call("POST", "/issues/DEMO-4/scan?user_id=admin",
                map("attachments", Lists.newArrayList(map("id", 99))))));
    }
}
