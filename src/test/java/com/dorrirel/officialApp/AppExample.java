/*
 * Runs the printer and HTTP-cache classes the way the app would, with each input read from a
 * system property that has a default, and prints what came out. It prints text, a drawn TextView
 * and an optional image file through one PrinterConnector on a Robolectric Activity. It then waits
 * for the queued print work and dumps every transcript. Last, it fetches one MockWebServer URL
 * three times through an OkHttp client with a disk cache and CacheInterceptor.INTERCEPTOR,
 * removing the cached entry before the third fetch.
 */
package com.dorrirel.officialApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.norredex.https.CacheInterceptor;
import com.norredex.https.CacheUtils;
import com.valsavia.intermecprinter.PrinterConnector;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Does what the app's JavaScript does with these classes, on input from system properties:
 * mvn -q test -Dtest=AppExample -Daddress=0010203A4B5C -Dprinter=PR3 -Dtext=Hello -Dbold=true
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppExample {
    /**
     * Returns the system property of that name, or the given default when it is unset, so any
     * input can be overridden with -Dname=value.
     */
    private static String arg(String name, String value) {
        return System.getProperty(name, value);
    }

    @Test public void run() throws Exception {
        String text = arg("text", "Hello");
        Path out = Paths.get("target", "printer");
        Files.createDirectories(out);
        // Transcripts are appended to, so files from an earlier run are deleted first; otherwise
        // the dump below would mix old and new output.
        for (File old : out.toFile().listFiles()) {
            Files.delete(old.toPath());
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrinterConnector printer = new PrinterConnector(activity, arg("address", "0010203A4B5C"), arg("printer", "PR3"));
        printer.printText(text, Boolean.parseBoolean(arg("bold", "false")),
                Boolean.parseBoolean(arg("wide", "false")), Boolean.parseBoolean(arg("high", "false")));
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.BLACK);
        view.setTextSize(24);
        // Height comes before width here, so the defaults give a graphic 300 wide by 60 high.
        printer.printView(view, Integer.parseInt(arg("height", "60")), Integer.parseInt(arg("width", "300")));
        String image = arg("image", null);
        if (image != null) {
            byte[] png = Files.readAllBytes(Paths.get(image));
            printer.printBmp(BitmapFactory.decodeByteArray(png, 0, png.length));
        }
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this countdown runs only after
        // everything queued before it; idling the main looper then runs what those tasks posted
        // back.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        shadowOf(Looper.getMainLooper()).idle();
        // The tests expect the connector's printer field to be null after a refused connection or
        // a reported printer error, and set after a good print.
        System.out.println("== The last print " + (printer.printer != null ? "went through" : "failed"));

        System.out.println("== What the printer received (" + out + ")");
        for (File transcript : out.toFile().listFiles((dir, name) -> name.endsWith(".txt"))) {
            System.out.println(transcript.getName() + ":\n" + Files.readString(transcript.toPath()));
        }

        System.out.println("== The app's HTTP cache");
        MockWebServer server = new MockWebServer();
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody(text).setHeader("Pragma", "no-cache"));
        }
        server.start();
        String url = server.url(arg("path", "/news")).toString();
        Cache cache = new Cache(Files.createTempDirectory("http-cache").toFile(), 1024 * 1024);
        OkHttpClient client = new OkHttpClient.Builder().cache(cache).addNetworkInterceptor(CacheInterceptor.INTERCEPTOR).build();
        for (int i = 1; i <= 3; i++) {
            if (i == 3) {
                // With the entry gone, the third fetch goes back to the server instead of the
                // cache, as CacheTest also checks.
                CacheUtils.removeCachedResponse(url, cache);
                System.out.println("removeCachedResponse(" + url + ")");
            }
            Request request = new Request.Builder().url(url).header("Cache-Control", "max-age=60").build();
            try (Response response = client.newCall(request).execute()) {
                System.out.println("fetch " + i + ": " + (response.networkResponse() != null ? "server" : "cache")
                        + " answered \"" + response.body().string() + "\", Cache-Control: " + response.header("Cache-Control")
                        + ", Pragma: " + response.header("Pragma"));
            }
        }
        cache.close();
        server.shutdown();
    }
}
