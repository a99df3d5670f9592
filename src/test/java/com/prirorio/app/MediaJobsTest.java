/*
 * Robolectric tests that drive the media screens as live activities and check what they return,
 * show or send. start() points an intent at the activity class and runs it through setup, and
 * file() and jpeg() write the inputs into the app cache dir. The album test uses two devices from
 * Devices. It first sends to an unreachable server and then to the relay, and reads the result
 * from the receiving device's store. The editor, trim and scanner tests read the result intent
 * each screen sets before it finishes.
 */
package com.prirorio.app;

import static com.prirorio.app.Devices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.media.*;
import android.os.Handler;
import android.view.*;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import com.google.zxing.*;
import com.journeyapps.barcodescanner.*;
import java.io.*;
import java.lang.reflect.Field;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** The media screens: review and send, photo editor, video trim, QR scanner. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    final Application app = RuntimeEnvironment.getApplication();
    Devices d;

    /**
     * Store.p is cleared before Store.init so each test calls init on a reset store, and tearDown
     * clears it again.
     */
    @Before public void setUp() { Store.p = null; Store.init(app); }

    /**
     * Only the album test assigns d, so the null check lets the other tests skip stopping devices.
     */
    @After public void tearDown() { if (d != null) d.stop(); Store.p = null; }

    /**
     * setClass aims the caller's intent at c, so callers pass only extras; setup() has already run
     * create, start and resume on the returned instance.
     */
    static <T extends Activity> T start(Class<T> c, Intent i) { return Robolectric.buildActivity(c, i.setClass(Store.ctx, c)).setup().get(); }

    /**
     * Overwrites any earlier file of the same name in the cache dir; try-with-resources closes the
     * stream before the path is handed to a screen.
     */
    static File file(String name, byte[] data) throws Exception {
        File f = new File(Store.ctx.getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
        return f;
    }

    /**
     * A plain white source means any strongly red pixel in the editor's output must come from the
     * burned-in text.
     */
    static byte[] jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, o);
        return o.toByteArray();
    }

    /**
     * settle() after the click lets posted UI work finish before the caller asserts.
     */
    static void click(Activity a, String text) { ChatJobsTest.find(a.getWindow().getDecorView(), text).performClick(); settle(); }

    /**
     * Depth-first in child order; the loop stops at the first match, and null comes back when
     * nothing matches.
     */
    static <T> T first(View v, Class<T> c) {
        T t = c.isInstance(v) ? c.cast(v) : null;
        for (int i = 0; t == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) t = first(((ViewGroup) v).getChildAt(i), c);
        return t;
    }

    // Jobs: I1
    @Test public void reviewRemovesEditsSkipsTheOversizedAndSendsTheAlbum() throws Exception {
        // Kept in the field so tearDown stops the devices even when an assertion fails.
        d = new Devices();
        SharedPreferences b = d.device("mediaB");
        // device() switches the current store, so Store.id() read right after it is that device's
        // id; mediaA is made last and is current when the screen opens.
        String bId = Store.id();
        SharedPreferences a = d.device("mediaA");
        String aId = Store.id();
        pair(a, b);
        ArrayList<String> paths = new ArrayList<>();
        // big.jpg is 10 * 1024 * 1024 + 1 = 10485761 bytes, the size that later brings the too_big
        // toast; the rest are 100 bytes. With this order, index 2 is p3 and index 3 is p2.
        for (String n : new String[]{"p1.jpg", "big.jpg", "p3.jpg", "p2.jpg"})
            paths.add(file(n, new byte[n.startsWith("big") ? 10 * 1024 * 1024 + 1 : 100]).getPath());
        MediaSendActivity m = start(MediaSendActivity.class, new Intent().putExtra("chat", bId).putExtra("kind", "img")
                .putStringArrayListExtra("paths", paths));
        ((ViewGroup) m.thumbs.getChildAt(2)).getChildAt(1).performClick();     // remove p3
        // After p3 is removed the strip holds p1, big, p2, so child 2 is now p2.
        m.thumbs.getChildAt(2).performClick();                                  // select p2
        click(m, m.getString(R.string.edit));
        // The shadow records the editor launch without running it; its "in" extra shows which file
        // the screen chose.
        Intent edit = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(paths.get(3), edit.getStringExtra("in"));       // p2 is the selected one
        // Writing 77 bytes at the path the screen asked for stands in for the editor, so a
        // received size of 77 proves the edited file replaced p2.
        File edited = file(new File(edit.getStringExtra("out")).getName(), new byte[77]);
        shadowOf(m).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("out", edited.getPath()));
        m.caption.setText("album");
        // No server takes the files: each failure is shown and the screen stays to send again.
        String relay = Store.s("server", null);
        // Nothing listens on loopback port 1, so every upload fails.
        Store.ps("server", "http://127.0.0.1:1");
        int toasts = ShadowToast.shownToastCount();
        click(m, m.getString(R.string.media_send));
        until(() -> { settle(); return ShadowToast.shownToastCount() >= toasts + 4; });   // sending, p1, big, p2
        settle();
        assertEquals(m.getString(R.string.send_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
        Store.ps("server", relay);
        // Baseline of bId's count before the real send.
        int n = d.count(bId);
        View send = ChatJobsTest.find(m.getWindow().getDecorView(), m.getString(R.string.media_send));
        send.performClick();
        send.performClick();     // a second tap while the album goes out sends it once
        // Two arrive: p1 and the edited p2, because p3 was removed and big.jpg is skipped.
        until(() -> { settle(); return m.isFinishing() && d.count(bId) >= n + 2; });
        // The pause gives a duplicate from the double tap time to arrive before the exact count is
        // checked.
        Thread.sleep(1000);
        assertEquals(n + 2, d.count(bId));
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        // The oversized file is reported again on the successful send.
        assertEquals(m.getString(R.string.too_big), ShadowToast.getTextOfLatestToast());
        // The caption goes with the first file only; the edited file replaced p2.
        receive(b, () -> Store.msgs(aId).length() == 2);
        JSONObject one = Store.msgs(aId).optJSONObject(0), two = Store.msgs(aId).optJSONObject(1);
        // Trace: first message has text "album" and sz 100, second has empty text and sz 77,
        // giving "album 100 /" + "" + " 77" = "album 100 / 77".
        assertEquals("album 100 / 77", one.optString("text") + " " + one.optInt("sz") + " /" + two.optString("text") + " " + two.optInt("sz"));
    }

    // Jobs: I2
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void photoEditorCropsToSquareAndBurnsInTheText() throws Exception {
        // The output path does not exist yet; the editor writes it.
        String out = new File(Store.ctx.getCacheDir(), "out.jpg").getPath();
        // A 400 x 300 source, so a 1:1 crop must come out 300 x 300.
        PhotoEditActivity p = start(PhotoEditActivity.class, new Intent().putExtra("in", file("in.jpg", jpeg(400, 300)).getPath()).putExtra("out", out));
        click(p, "1:1");
        click(p, "Aa  " + p.getString(R.string.add_text));
        AlertDialog dl = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = first(dl.getWindow().getDecorView(), EditText.class);
        text.setText("HI");
        // The indices follow the dialog's layout: under the text field's parent, child 1 is the
        // colour row and child 3 is the size bar.
        ViewGroup form = (ViewGroup) text.getParent();
        ((ViewGroup) form.getChildAt(1)).getChildAt(3).performClick();         // red
        ((SeekBar) form.getChildAt(3)).setProgress(22);                         // 25 % of the width
        dl.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        click(p, "✔");
        assertEquals(out, shadowOf(p).getResultIntent().getStringExtra("out"));
        Bitmap r = BitmapFactory.decodeFile(out);
        assertEquals(300, r.getWidth());
        assertEquals(300, r.getHeight());
        int red = 0;
        // Counts pixels that are clearly red (red above 200, green and blue below 150), which
        // tolerates JPEG smearing; more than 100 shows the text was drawn.
        for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) {
            int c = r.getPixel(x, y);
            if (Color.red(c) > 200 && Color.green(c) < 150 && Color.blue(c) < 150) red++;
        }
        assertTrue(red > 100);
    }

    // Jobs: I3
    @Test public void videoTrimWritesTheRangeOrGivesBackTheWholeClip() throws Exception {
        // The 5000 zero bytes are never decoded; only the metadata and track registered for this
        // path are read.
        String in = file("in.mp4", new byte[5000]).getPath(), out = new File(Store.ctx.getCacheDir(), "out.mp4").getPath();
        // Robolectric's extractor and muxer shadows stand in for the codecs: they pass samples
        // through as bytes, without timestamps, so a range from the start is what they can show.
        ShadowMediaMetadataRetriever.addMetadata(in, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        // One 320 x 240 AVC track whose sample data is 3000 bytes, the size the trimmed output
        // must have.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(in), MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[3000]);
        Intent i = new Intent().putExtra("in", in).putExtra("out", out);
        // Leaving the range untouched must hand back the input path without writing out.
        VideoEditActivity whole = start(VideoEditActivity.class, i);
        click(whole, "✔");
        assertEquals(in, shadowOf(whole).getResultIntent().getStringExtra("out"));
        VideoEditActivity v = start(VideoEditActivity.class, i);
        v.to.setProgress(4000);
        // The listener is called directly with fromUser true, as a drag would, so the activity
        // picks up the new end of the range.
        shadowOf(v.to).getOnSeekBarChangeListener().onProgressChanged(v.to, 4000, true);
        click(v, "✔");
        until(() -> { settle(); return v.isFinishing(); });
        assertEquals(out, shadowOf(v).getResultIntent().getStringExtra("out"));
        // All 3000 sample bytes pass through for a range that starts at zero.
        assertEquals(3000, new File(out).length());
        // A file the extractor cannot read: too_big, and the caller keeps its clip.
        VideoEditActivity bad = start(VideoEditActivity.class, new Intent().putExtra("in", file("bad.mp4", new byte[9]).getPath()).putExtra("out", out));
        bad.to.setProgress(500);
        click(bad, "✔");
        until(() -> { settle(); return bad.isFinishing(); });
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bad).getResultCode());
        assertEquals(bad.getString(R.string.too_big), ShadowToast.getTextOfLatestToast());
    }

    // Jobs: I4
    @Test public void scannerResultReturnsTheCodeAndDenialCancels() throws Exception {
        // With the permission granted the scanner starts without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        QrScanActivity q = start(QrScanActivity.class, new Intent());
        // What the decoder thread sends the scanner view once it read a code in a camera frame.
        Field f = BarcodeView.class.getDeclaredField("resultHandler");
        f.setAccessible(true);
        Handler h = (Handler) f.get(q.bv.getBarcodeView());
        // The message id is the one the library uses for a successful decode, carrying a QR result
        // built by hand.
        h.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result("mnm:abc", null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
        settle();
        assertEquals("mnm:abc", shadowOf(q).getResultIntent().getStringExtra("qr"));
        assertTrue(q.isFinishing() && shadowOf(q).getResultCode() == Activity.RESULT_OK);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        QrScanActivity no = start(QrScanActivity.class, new Intent());
        // The denial is delivered by calling the callback directly with request code 1 and
        // PERMISSION_DENIED.
        no.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(no.isFinishing() && shadowOf(no).getResultCode() == Activity.RESULT_CANCELED);
    }
}
