/*
 * Opens the video named by the "in" intent extra, lets the user pick a start and end with two seek
 * bars, and returns a video path in the result intent under "out". Both seek bars use the clip
 * length dur as their maximum. Each user drag runs clamp, refreshes the label and seeks the
 * preview. On confirm, done hands back the input path when the range covers nearly the whole clip.
 * Otherwise it runs trim on a background thread and reports through trimmed on the UI thread. trim
 * copies compressed samples from an extractor into an MP4 muxer, shifting timestamps so the output
 * starts near zero.
 */
package com.prirorio.app;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.nio.ByteBuffer;

/** In-app trim editor: scrub to pick start/end, preview the selection, write a trimmed MP4. */
public class VideoEditActivity extends BaseAct {
    String inPath, outPath;
    VideoView vv; SeekBar from, to; TextView label; int dur;

    /**
     * Reads the container's duration metadata in milliseconds; a missing value or any exception
     * gives 0, and the retriever is released in every case.
     */
    public static int durationMs(String p) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try { mmr.setDataSource(p); String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return d == null ? 0 : Integer.parseInt(d); } catch (Exception e) { return 0; }
        finally { try { mmr.release(); } catch (Exception ignore) {} }
    }
    /**
     * Floors to whole seconds and prints minutes with zero-padded seconds, e.g. 75400 gives
     * "1:15"; negative input shows as "0:00".
     */
    public static String fmt(int ms) { int s = Math.max(0, ms) / 1000; return String.format("%d:%02d", s / 60, s % 60); }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        inPath = getIntent().getStringExtra("in"); outPath = getIntent().getStringExtra("out");
        // Missing extras or a missing input file close the screen before any result is set.
        if (inPath == null || outPath == null || !new File(inPath).exists()) { finish(); return; }
        // A duration of 0 from durationMs becomes 1000, so the seek bars always get a positive
        // maximum.
        dur = Math.max(durationMs(inPath), 1000);

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(UI.BG);

        // top bar
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(UI.dp(this, 12), UI.dp(this, 8), UI.dp(this, 12), UI.dp(this, 8));
        TextView x = UI.tv(this, "✕", 26, 0xFFFFFFFF, true);
        x.setPadding(UI.dp(this, 10), UI.dp(this, 6), UI.dp(this, 20), UI.dp(this, 6));
        x.setOnClickListener(v -> { setResult(RESULT_CANCELED); finish(); });
        top.addView(x);
        top.addView(UI.tv(this, getString(R.string.edit) + " · " + getString(R.string.video), 18, 0xFFFFFFFF, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View ok = UI.circle(this, "✔", true, 52);
        ok.setOnClickListener(v -> done()); top.addView(ok);
        root.addView(top);

        vv = new VideoView(this); vv.setVideoPath(inPath);
        vv.setOnPreparedListener(mp -> vv.seekTo(from.getProgress()));
        root.addView(vv, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(UI.dp(this, 16), UI.dp(this, 8), UI.dp(this, 16), UI.dp(this, 16));
        label = UI.tv(this, "", 14, 0xFF9A9A9A, false); panel.addView(label);
        panel.addView(UI.tv(this, getString(R.string.vid_from), 13, 0xFFFFFFFF, false));
        from = bar(); panel.addView(from);
        panel.addView(UI.tv(this, getString(R.string.vid_to), 13, 0xFFFFFFFF, false));
        // The end bar starts at the clip end, so the first selection is the whole clip.
        to = bar(); to.setProgress(dur); panel.addView(to);
        View play = UI.btn(this, "▶", false); play.setOnClickListener(v -> preview());
        panel.addView(play);
        root.addView(panel);
        setContentView(root);
        showRange();
    }

    public SeekBar bar() {
        SeekBar s = new SeekBar(this); s.setMax(dur);
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int p, boolean u) {
                // Only user drags react here; the setProgress calls made by clamp and during setup
                // are ignored, so clamp does not trigger itself again.
                if (!u) return;
                clamp(); showRange();
                try { vv.seekTo(from.getProgress()); } catch (Exception ignore) {}
            }
            public void onStartTrackingTouch(SeekBar sb) {} public void onStopTrackingTouch(SeekBar sb) {}
        });
        return s;
    }
    /**
     * Example with dur 10000: from 3000 and to 3100 moves to up to 3400; from 9800 and to 10000
     * cannot push to past dur, so from moves back to 9600.
     */
    public void clamp() { // keep at least 400 ms between from and to, within bounds
        if (to.getProgress() - from.getProgress() < 400) {
            if (from.getProgress() + 400 <= dur) to.setProgress(from.getProgress() + 400);
            else from.setProgress(Math.max(0, to.getProgress() - 400));
        }
    }
    public void showRange() { label.setText(fmt(from.getProgress()) + "  —  " + fmt(to.getProgress())); }
    /**
     * Plays from the start mark and checks every 120 ms, pausing once the position reaches the end
     * captured at tap time; checking stops as soon as playback is no longer running.
     */
    public void preview() { vv.seekTo(from.getProgress()); vv.start();
        vv.setOnCompletionListener(mp -> {});
        int end = to.getProgress();
        vv.postDelayed(new Runnable() { public void run() {
            if (!vv.isPlaying()) return;
            if (vv.getCurrentPosition() >= end) vv.pause(); else vv.postDelayed(this, 120);
        }}, 120);
    }

    public void done() {
        final int s = from.getProgress(), e = to.getProgress();
        // When both marks are within 300 ms of the clip edges, e.g. 200 and dur-100, no trimming
        // runs and the input path is returned.
        if (s <= 300 && e >= dur - 300) { // basically whole clip: give back the original
            setResult(RESULT_OK, new Intent().putExtra("out", inPath)); finish(); return;
        }
        // Milliseconds are converted to microseconds for the extractor.
        new Thread(() -> { boolean ok = trim(inPath, outPath, s * 1000L, e * 1000L);
            runOnUiThread(() -> trimmed(ok)); }).start();
    }

    /**
     * Failure shows a toast and cancels, success returns outPath; the activity finishes in both
     * cases.
     */
    void trimmed(boolean ok) { if (!ok) { Toast.makeText(this, R.string.too_big, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED); } else setResult(RESULT_OK, new Intent().putExtra("out", outPath));
        finish(); }

    @Override public boolean canRecreate() { return false; }

    /** Trim with the platform MediaMuxer (passthrough, no re-encode). */
    public static boolean trim(String in, String out, long startUs, long endUs) {
        MediaExtractor ex = new MediaExtractor(); MediaMuxer mux = null;
        // map holds the muxer track index for each extractor track, or -1 for tracks that are not
        // copied; only video and audio tracks are selected.
        try { ex.setDataSource(in); int tracks = ex.getTrackCount(); int[] map = new int[tracks];
            mux = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int added = 0;
            for (int i = 0; i < tracks; i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    ex.selectTrack(i); map[i] = mux.addTrack(f); added++;
                } else map[i] = -1;
            }
            // A file with no video or audio track fails before the muxer is started.
            if (added == 0) return false;
            mux.start();
            ByteBuffer buf = ByteBuffer.allocate(1 << 20); MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
            // Example: with startUs 5,000,000 and a keyframe at 4,200,000, base is 4,200,000, so
            // the keyframe is written at time 0 and the requested start lands at 800,000.
            ex.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // The output starts at the keyframe at or before startUs, so its first frames decode.
            long base = Math.min(startUs, Math.max(0, ex.getSampleTime()));
            while (true) {
                int t = ex.getSampleTrackIndex();
                if (t >= 0 && map[t] >= 0) {
                    long st = ex.getSampleTime();
                    // Samples arrive interleaved across tracks, so the first sample past endUs on
                    // any copied track ends the copy for all tracks.
                    if (st < 0 || st > endUs) break;
                    bi.size = ex.readSampleData(buf, 0);
                    if (bi.size < 0) break;
                    // Samples earlier than base are read but not written, keeping every output
                    // timestamp non-negative.
                    if (st >= base) {
                        bi.offset = 0; bi.presentationTimeUs = st - base; bi.flags = ex.getSampleFlags();
                        mux.writeSampleData(map[t], buf, bi);
                    }
                    ex.advance();
                } else if (t < 0) break;
                else ex.advance();   // sample from a track that is not muxed
            }
            // Success requires a non-empty output file; any exception deletes the output and
            // reports failure.
            mux.stop(); return new File(out).length() > 0;
        } catch (Exception e) { new File(out).delete(); return false; }
        finally { try { ex.release(); } catch (Exception ig) {} try { if (mux != null) mux.release(); } catch (Exception ig) {} }
    }
}
