/*
 * Builds Issue objects by writing a lenient JSON text and parsing it with Gson. Page urls are
 * file: urls of files written into a test folder, or point at a loopback socket that is never
 * served. runUntil interleaves single main-looper tasks with short real sleeps, so work on other
 * threads can post to the looper while a test waits.
 */
package com.garrotor.android.core.download;

import android.os.Looper;

import com.garrotor.android.core.model.Issue;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issues whose pages are local files, and the main-looper stepping the download tests share.
 */
public final class TestDownloads {

    /** Writes a page file into dir and returns its file: url. */
    public static String page(File dir, String name) throws IOException {
        File file = new File(dir, name);
        // The content is the name itself, so a test can tell which page landed in which file.
        Files.write(file.toPath(), name.getBytes("UTF-8"));
        return file.toURI().toString();
    }

    /** The url of a page on a loopback server that takes the connection and never answers. */
    public static String stalledPage(ServerSocket server) {
        return "http://127.0.0.1:" + server.getLocalPort() + "/stalled.pdf";
    }

    public static ServerSocket stallingServer() throws IOException {
        // Port 0 takes a free port. accept is never called, so the system completes the connection
        // into the backlog and the client then waits for a reply that never comes.
        return new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    /** An issue with one page a url and one section holding a story on each page. */
    public static Issue issue(String id, String accessType, String price, String... pageUrls) {
        StringBuilder pages = new StringBuilder();
        StringBuilder stories = new StringBuilder();
        for (int i = 0; i < pageUrls.length; i++) {
            String comma = i == 0 ? "" : ",";
            // Values go into single quotes as they are, so no id, url or price may contain a
            // quote.
            pages.append(comma).append("{number:").append(i + 1).append(",url:'").append(pageUrls[i]).append("'}");
            // Story i+1 sits on page i+1; two urls give s1 on page 1 and s2 on page 2.
            stories.append(comma).append("{id:'s").append(i + 1).append("',title:'Story ").append(i + 1)
                    .append("',page:").append(i + 1).append("}");
        }
        // Gson parses this text leniently, which accepts the unquoted names and the single quotes.
        // A null price becomes the JSON literal null.
        return new Gson().fromJson("{id:'" + id + "',name:'Issue " + id + "',description:'About " + id
                + "',accessType:'" + accessType + "',price:" + (price == null ? "null" : "'" + price + "'")
                + ",pdfPages:[" + pages + "],sections:[{title:'Section',stories:[" + stories + "]}]}", Issue.class);
    }

    /** Runs the main looper's tasks one at a time until done holds, at most 5 s. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Each round runs at most one task and then sleeps 1 ms, so the 5000-round cap means at
        // least 5 s of sleeping.
        for (int i = 0; i < 5000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(1);
        }
        // Checked again after the loop, so a timeout fails the test. The final idle runs whatever
        // the last step queued.
        assertTrue("timed out", done.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
