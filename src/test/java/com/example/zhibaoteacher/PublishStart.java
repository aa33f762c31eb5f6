/*
 * Runs one publish from start to end. A child JVM serves the API on a free loopback port, and the
 * JVM's proxy properties send the app's HTTP calls to it. The test then runs the main looper every
 * 10 ms for about 60 s, printing the panel's text each time it changes. It ends when the panel
 * hides or the pause button goes away, and the test fails if neither happens.
 */
package com.example.zhibaoteacher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.example.zhibaoteacher.service.ReleaseService;
import com.example.zhibaoteacher.util.LocalData;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

/**
 * The app's start here, with Robolectric as its Android host (see README): it starts the stand-in
 * server (stubs/api-server), launches MainActivity, saves the user's IDs as the sign-in would, and
 * starts ReleaseService with the post given as system properties, the JVM's proxy settings pointing
 * the app's requests at the server. It prints the panel's text as it changes, then how it ended.
 * Surefire's default names leave it out of the tests; run it by name:
 * mvn -q test -Dtest=PublishStart -Dtitle=... -Dpictures="a.png:12,13;b.jpg"
 */
@RunWith(RobolectricTestRunner.class)
public class PublishStart {
    @Test
    public void publish() throws Exception {
        int port;
        // Port 0 lets the system pick a free loopback port. The socket is closed at once so the
        // server process can bind the same number.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // Runs ApiServer.java as a single-file source program with this JDK and this test's class
        // path, which is how Gson reaches it. Error output is merged into the stream read below.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "stubs/api-server/ApiServer.java", String.valueOf(port), "target/api-server")
                .redirectErrorStream(true).start();
        BufferedReader serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its start-up line, which it does only after it is
        // listening, so no request goes out before then.
        System.out.println(serverOutput.readLine());
        // The rest of the server's output, such as its "post:" lines, is echoed from a background
        // thread until the stream closes.
        Thread printer = new Thread(() -> serverOutput.lines().forEach(System.out::println));
        printer.start();
        // OkHttp's default proxy selection honours these JVM properties, so plain-HTTP calls reach
        // the local server whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The "id" and "classid" values come back as the post's userid and classid, as
        // ReleaseServiceTest checks. Each defaults to "1".
        new LocalData().SaveData(activity, "id", System.getProperty("userid", "1"));
        new LocalData().SaveData(activity, "classid", System.getProperty("classid", "1"));
        ArrayList<LocalMedia> pictures = new ArrayList<>();
        // Entries are separated by ";" and take the form "path" or "path:childrenIds". For
        // example, "a.png:12,13;b.jpg" gives a.png with "12,13" and b.jpg with "". An unset
        // property still yields one picture with an empty path.
        for (String picture : System.getProperty("pictures", "").split(";")) {
            String[] pathAndChildren = picture.split(":", 2);
            LocalMedia media = new LocalMedia();
            media.setPath(pathAndChildren[0]);
            // The cut path field carries the picture's children IDs, as in ReleaseServiceTest.
            media.setCutPath(pathAndChildren.length > 1 ? pathAndChildren[1] : "");
            pictures.add(media);
        }
        Intent intent = new Intent(activity, ReleaseService.class)
                .putExtra("TITLE", System.getProperty("title", ""))
                .putExtra("CONTENT", System.getProperty("content", ""))
                .putExtra("themeID", System.getProperty("themeID", ""))
                .putExtra("themeName", System.getProperty("themeName", ""))
                .putExtra("publishtime", System.getProperty("publishtime", ""))
                .putExtra("unsee", System.getProperty("unsee", ""))
                .putExtra("remindtime", System.getProperty("remindtime", "0"))
                .putExtra("LIST", pictures);
        // Flags are 0 and the start ID is 1. The service reports to HomeFragment from background
        // threads, so the loop below has to keep running the main looper.
        Robolectric.buildService(ReleaseService.class, intent).create().startCommand(0, 1);

        View panel = activity.findViewById(R.id.upload_panel);
        View pause = activity.findViewById(R.id.upload_pause);
        TextView text = activity.findViewById(R.id.upload_text);
        String shown = "";
        boolean opened = false;
        String end = null;
        // 6000 rounds of 10 ms sleep come to about 60 s. idle() runs the view work that
        // HomeFragment posts; without it the panel would never change.
        for (int i = 0; i < 6000 && end == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!text.getText().toString().equals(shown)) {
                shown = text.getText().toString();
                System.out.println("panel: " + shown);
            }
            // Latches once the panel has been visible, so a panel that is hidden before the upload
            // starts does not count as the end.
            opened |= panel.getVisibility() == View.VISIBLE;
            // The panel hides after a publish or a cancel. The pause button disappears only when a
            // notice is shown.
            if (opened && panel.getVisibility() == View.GONE) {
                end = "the panel went away";
            } else if (opened && pause.getVisibility() == View.GONE) {
                end = "notice: " + shown;
            }
            Thread.sleep(10);
        }
        // Killing the server closes its output, which lets the printer thread finish. The join
        // waits at most 2 s.
        server.destroy();
        printer.join(2000);
        System.out.println(end == null ? "no end within 60 s" : end);
        // Reads "" when the key was never saved. ReleaseServiceTest expects "yes" after a
        // successful publish.
        System.out.println("need_refesh: " + new LocalData().GetStringData(activity, "need_refesh"));
        assertTrue(end != null);
    }
}
