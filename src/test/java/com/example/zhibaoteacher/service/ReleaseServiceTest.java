/*
 * Drives ReleaseService against a MockWebServer whose dispatcher records publishes and uploads
 * apart. It numbers uploads from 1 in order of arrival and answers each from a per-test reply
 * function, optionally holding chosen replies on a semaphore. Each test starts the service with a
 * post's extras, then uses waitFor to run the main looper until HomeFragment's panel shows the
 * awaited state. It then checks the recorded requests: compression, refused and retried pictures,
 * failed publishes, pause and cancel, repeated posts, and content URI lookup.
 */
package com.example.zhibaoteacher.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.zhibaoteacher.MainActivity;
import com.example.zhibaoteacher.R;
import com.example.zhibaoteacher.fragment.HomeFragment;
import com.example.zhibaoteacher.util.LocalData;
import com.luck.picture.lib.entity.LocalMedia;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The app as it joins its parts: MainActivity shows HomeFragment, ReleaseService publishes to a
 * MockWebServer that the JVM's proxy settings point http://api.example:8088 at.
 */
@RunWith(RobolectricTestRunner.class)
public class ReleaseServiceTest {
    /**
     * These are plain text bytes, small enough that the tests expect them sent uncompressed under
     * the file's own name.
     */
    private static final byte[] SMALL = "a picture under 100 KB".getBytes();

    private final MockWebServer server = new MockWebServer();
    /**
     * These lists are written on MockWebServer's threads and read on the test thread.
     */
    private final List<RecordedRequest> uploads = new CopyOnWriteArrayList<>();
    private final List<String> publishes = new CopyOnWriteArrayList<>();
    /** Uploads (counted from 1) whose reply waits for a permit. */
    private Set<Integer> held = Collections.emptySet();
    /**
     * Starts with no permits, so a held upload blocks its dispatcher thread until the test
     * releases one.
     */
    private final Semaphore permits = new Semaphore(0);
    /**
     * On success the fileid is the upload's own number, so the second upload returns "2" and a
     * two-picture post expects fileids "1,2".
     */
    private IntFunction<String> uploadReply = n -> "{\"code\":\"0\",\"msg\":\"success\",\"url\":\"\",\"fileid\":\"" + n + "\"}";
    private String publishReply = "{\"msg\":\"success\"}";
    private Activity activity;
    private View panel;
    private TextView text;

    @Before
    public void setUp() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // The trailing space matches the end of the path in the request line, which
                // carries the full URL when the server is reached as a proxy.
                if (request.getRequestLine().contains("/api/app/addReplay ")) {
                    publishes.add(request.getBody().readUtf8());
                    return new MockResponse().setBody(publishReply);
                }
                uploads.add(request);
                // The number is taken before any hold, so held numbers count every arrival,
                // retries included.
                int n = uploads.size();
                if (held.contains(n)) {
                    permits.acquire();
                }
                String reply = uploadReply.apply(n);
                // null: a reply that is no HTTP at all, which OkHttp reports as a failed call.
                return reply == null ? new MockResponse().setStatus("broken") : new MockResponse().setBody(reply);
            }
        });
        server.start();
        // These are set before the activity and service exist, so each upload and publish call
        // goes to this server.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        panel = activity.findViewById(R.id.upload_panel);
        text = activity.findViewById(R.id.upload_text);
        // These values are expected back as the post's userid and classid.
        new LocalData().SaveData(activity, "id", "u1");
        new LocalData().SaveData(activity, "classid", "c1");
    }

    @After
    public void tearDown() throws IOException {
        // Frees any dispatcher thread still waiting in acquire, so shutdown is not kept waiting.
        permits.release(10);
        server.shutdown();
    }

    @Test
    public void publishesPostWithCompressedPictures() throws Exception {
        // The noise PNG is far over 100 KB and has no children. The small one carries "12,13".
        LocalMedia big = picture(noisePng(), "");
        LocalMedia small = picture(SMALL, "12,13");
        start(big, small);
        waitFor(() -> publishes.size() == 1 && panel.getVisibility() == View.GONE);

        assertEquals(2, uploads.size());
        // The whole multipart body is smaller than the original file alone, and the part is named
        // .jpg, so the picture was recompressed before sending.
        assertTrue(uploads.get(0).getBodySize() < new File(big.getPath()).length());
        assertTrue(uploads.get(0).getBody().readUtf8().contains(".jpg\""));
        // The small picture keeps its temp file's name, so it went out as it was.
        assertTrue(uploads.get(1).getBody().readUtf8().contains(new File(small.getPath()).getName()));
        JSONObject post = new JSONObject(publishes.get(0));
        assertEquals("u1", post.getString("userid"));
        assertEquals("c1", post.getString("classid"));
        assertEquals("Kites", post.getString("title"));
        assertEquals("We flew kites", post.getString("content"));
        assertEquals("7", post.getString("themeid"));
        // IDs follow picture order, and the pair list matches each fileid to its own picture's
        // children, "" then "12,13".
        assertEquals("1,2", post.getString("fileids"));
        assertEquals("[{\"fileid\":\"1\",\"childrenids\":\"\"},{\"fileid\":\"2\",\"childrenids\":\"12,13\"}]",
                post.getJSONArray("collect2childrenidlist").toString());
        // After publishing, the service sets need_refesh to "yes" and stops itself.
        assertEquals("yes", new LocalData().GetStringData(activity, "need_refesh"));
        assertEquals(ReleaseService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void panelShowsProgressThemeAndTitle() {
        // The instance was set when setUp built MainActivity.
        HomeFragment home = HomeFragment.instance;
        // Called from the test thread, these calls only post to the main looper, so idle() must
        // run before the views are checked.
        home.upDate();
        home.Show("show", 0, 3);
        home.upDate1(2, 3, "Spring", "Kites");
        shadowOf(Looper.getMainLooper()).idle();
        ProgressBar progress = activity.findViewById(R.id.upload_progress);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(3, progress.getMax());
        assertEquals(2, progress.getProgress());
        // The upload_progress string combines theme, title, pic and total: "Spring · Kites: 2/3".
        assertEquals("Spring · Kites: 2/3", text.getText().toString());

        home.Show("gone", 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void refusedPicturesAreSkippedAndTheRestPublished() throws Exception {
        // Uploads 2 and 3 are refused with codes 1027 and 1029, and the rest succeed.
        uploadReply = n -> n == 2 ? "{\"code\":\"1027\",\"msg\":\"empty file\"}"
                : n == 3 ? "{\"code\":\"1029\",\"msg\":\"not a picture\"}"
                : "{\"code\":\"0\",\"msg\":\"success\",\"fileid\":\"" + n + "\"}";
        start(picture(SMALL, "5"), picture(SMALL, "6"), picture(SMALL, "7"), picture(SMALL, ""));
        waitFor(() -> text.getText().toString().equals(activity.getString(R.string.notice_some_skipped)));

        JSONObject post = new JSONObject(publishes.get(0));
        // Only uploads 1 and 4 are published. Picture 4 keeps its own "" rather than taking "6" or
        // "7" from a refused picture.
        assertEquals("1,4", post.getString("fileids"));
        assertEquals("[{\"fileid\":\"1\",\"childrenids\":\"5\"},{\"fileid\":\"4\",\"childrenids\":\"\"}]",
                post.getJSONArray("collect2childrenidlist").toString());
    }

    @Test
    public void pictureIsDroppedAfterTenFailedTries() throws Exception {
        // Every try fails, the even ones with a non-JSON body and the odd ones with code 500.
        // Exactly 10 tries are expected before the picture is dropped, leaving nothing to publish.
        uploadReply = n -> n % 2 == 0 ? "<html>busy</html>" : "{\"code\":\"500\",\"msg\":\"busy\"}";
        start(picture(SMALL, ""));
        waitFor(() -> text.getText().toString().equals(activity.getString(R.string.notice_none_uploaded)));

        assertEquals(10, uploads.size());
        assertTrue(publishes.isEmpty());
    }

    @Test
    public void refusedPublishIsTriedOnceMoreThenFails() throws Exception {
        publishReply = "{\"msg\":\"fail\"}";
        ServiceController<ReleaseService> service = start(picture(SMALL, ""));
        waitFor(() -> text.getText().toString().equals(activity.getString(R.string.notice_publish_failed)));
        // The "fail" reply leads to one more publish before the notice, so two publishes are
        // recorded.
        assertEquals(2, publishes.size());

        publishReply = "{\"msg\":\"success\"}"; // the next post carries none of the failed one's files
        // Start ID 2 goes to the same service. This picture becomes upload 2, so fileids must be
        // "2" alone, not "1,2".
        service.withIntent(post(picture(SMALL, ""))).startCommand(0, 2);
        waitFor(() -> publishes.size() == 3 && panel.getVisibility() == View.GONE);
        assertEquals("2", new JSONObject(publishes.get(2)).getString("fileids"));
    }

    @Test
    public void pauseContinueAndCancel() throws Exception {
        // Trace: upload 1 is held through a pause. Upload 2 is the retry and is held, then gets a
        // broken reply. Upload 3 succeeds after continue. Upload 4, the second picture, is held
        // while cancel is pressed.
        held = Set.of(1, 2, 4);
        IntFunction<String> success = uploadReply;
        uploadReply = n -> n == 2 ? null : success.apply(n);
        start(picture(SMALL, ""), picture(SMALL, ""));
        // An upload is recorded before its hold, so this sees upload 1 while its reply is still
        // held.
        waitFor(() -> uploads.size() == 1);
        Button pause = activity.findViewById(R.id.upload_pause);
        pause.performClick();
        // The click calls Stop("no") on the service and flips the button's label.
        assertEquals("Continue", pause.getText().toString());
        permits.release(); // the reply comes back while paused and is dropped
        Thread.sleep(1000);

        pause.performClick(); // the first picture goes again
        waitFor(() -> uploads.size() == 2);
        pause.performClick();
        permits.release(); // the call fails while paused; nothing is sent until continue
        long end = System.currentTimeMillis() + 1000;
        // Waits 1 s while still running the main looper, which a plain sleep would not do.
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(2, uploads.size());

        pause.performClick(); // the first picture goes once more, then the second is held
        waitFor(() -> uploads.size() == 4);
        // One picture of two is done when the second is held.
        assertEquals("Spring · Kites: 1/2", text.getText().toString());

        activity.findViewById(R.id.upload_cancel).performClick();
        permits.release();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing upload 4's reply after cancel must not lead to a publish.
        assertTrue(publishes.isEmpty());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void secondPostPairsItsOwnChildrenIds() throws Exception {
        // The first post's picture is upload 1, with children "5".
        ServiceController<ReleaseService> service = start(picture(SMALL, "5"));
        waitFor(() -> publishes.size() == 1 && panel.getVisibility() == View.GONE);

        service.withIntent(post(picture(SMALL, ""), picture(SMALL, "9"))).startCommand(0, 2);
        waitFor(() -> publishes.size() == 2 && panel.getVisibility() == View.GONE);
        JSONObject post = new JSONObject(publishes.get(1));
        // The second post's uploads are 2 and 3, with "" and "9". Nothing from the first post's
        // "5" carries over.
        assertEquals("2,3", post.getString("fileids"));
        assertEquals("[{\"fileid\":\"2\",\"childrenids\":\"\"},{\"fileid\":\"3\",\"childrenids\":\"9\"}]",
                post.getJSONArray("collect2childrenidlist").toString());
    }

    @Test
    public void startWithNothingToPublishStops() {
        // An intent with no extras, so there is no picture list. The service is expected to stop
        // itself.
        ReleaseService service = Robolectric.buildService(ReleaseService.class, new Intent())
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void getPathReadsContentAndFileUris() {
        // Registers MediaProvider under "media.test". The expected results are: a content URI
        // resolves through the query, a file URI gives its path, an unknown authority gives "",
        // and an http URI gives null.
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        assertEquals("/sdcard/DCIM/kites.jpg", ReleaseService.getPath(activity, Uri.parse("content://media.test/images/1")));
        assertEquals("/sdcard/DCIM/kites.jpg", ReleaseService.getPath(activity, Uri.parse("file:///sdcard/DCIM/kites.jpg")));
        assertEquals("", ReleaseService.getPath(activity, Uri.parse("content://missing.test/images/1")));
        assertNull(ReleaseService.getPath(activity, Uri.parse("http://api.example/kites.jpg")));
    }

    @Test
    public void unresolvedContentPictureIsDropped() throws Exception {
        // A content URI that nothing can resolve. The picture is expected to be dropped, so no
        // upload succeeds and nothing is published.
        LocalMedia media = new LocalMedia();
        media.setPath("content://missing.test/images/1");
        media.setCutPath("");
        start(media);
        waitFor(() -> text.getText().toString().equals(activity.getString(R.string.notice_none_uploaded)));
        assertTrue(publishes.isEmpty());
    }

    /** A media provider whose rows all hold one file path. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, and each row holds one value. MatrixCursor
            // rejects a row whose length differs from the column count, so the projection must
            // have exactly one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/DCIM/kites.jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ServiceController<ReleaseService> start(LocalMedia... pictures) {
        // Start ID 1. The returned controller lets a test send a second post with start ID 2.
        return Robolectric.buildService(ReleaseService.class, post(pictures)).create().startCommand(0, 1);
    }

    /**
     * Static, so a test can build a second post for withIntent. Every field is fixed except the
     * pictures.
     */
    private static Intent post(LocalMedia... pictures) {
        return new Intent()
                .putExtra("TITLE", "Kites")
                .putExtra("CONTENT", "We flew kites")
                .putExtra("themeID", "7")
                .putExtra("themeName", "Spring")
                .putExtra("publishtime", "2026-12-18 09:00")
                .putExtra("unsee", "")
                .putExtra("remindtime", "0")
                .putExtra("LIST", new ArrayList<>(Arrays.asList(pictures)));
    }

    private LocalMedia picture(byte[] bytes, String childrenIds) throws IOException {
        // Created with a .png name in the activity's cache dir, even for SMALL, whose bytes are
        // not a PNG.
        File file = File.createTempFile("pic", ".png", activity.getCacheDir());
        Files.write(file.toPath(), bytes);
        LocalMedia media = new LocalMedia();
        media.setPath(file.getPath());
        // The cut path carries the children IDs that the post pairs with this picture's fileid.
        media.setCutPath(childrenIds);
        return media;
    }

    /** A PNG of random pixels, well over Luban's 100 KB. */
    private static byte[] noisePng() {
        // 300 × 300 random pixels are about 270,000 bytes of colour, which PNG can barely shrink.
        // Seed 1 makes the image the same on every run.
        int[] pixels = new int[300 * 300];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            // The top byte makes each pixel fully opaque, and the low 24 bits are a random colour.
            pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Runs the main looper until done, for 20 s at most. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 2000 rounds of 10 ms come to about 20 s.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle and check, so a change in the final round still counts, and a wait that
        // never ends fails here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
