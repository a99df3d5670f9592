/*
 * Shows the chosen photos or a video before sending. It takes the chat, kind and file paths from
 * the launching intent, keeps only existing files and stores at most ten. The shared paths list
 * and selectedIndex drive showSel, which redraws the large view, the counter and the thumbnail
 * strip. Thumbnails change the selection or remove files, and the editor result replaces the
 * selected path. sendAll copies the state, sends each file on a background thread with the caption
 * on the first one only, and finishes the activity with RESULT_OK if anything went out.
 */
package com.prirorio.app;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;

/** Предпросмотр выбранных медиа перед отправкой: большой просмотр, эскизы альбома,
 *  подпись, правка текущего файла и отправка. */
public class MediaSendActivity extends BaseAct {
    /**
     * Files beyond the first ten are dropped in onCreate without any message.
     */
    static final int MAX_PHOTOS = 10;
    /**
     * Code compares kind only with "vid"; any other value is handled as a photo.
     */
    String chat, kind;          // kind: "vid" — видео, иначе фото
    ArrayList<String> paths = new ArrayList<>();
    /**
     * Index into paths, starting at 0. showSel and the remove handler keep it within range.
     */
    int selectedIndex;
    boolean sending;            // an album is going out

    TextView counter;
    ImageView bigImage;
    VideoView videoView;
    LinearLayout thumbs;
    HorizontalScrollView strip;
    EditText caption;
    /**
     * Registered while the field is initialised, because the activity result API requires
     * registration before the activity starts. Only the entry at selectedIndex is replaced, and
     * only when the editor returns an "out" path.
     */
    ActivityResultLauncher<Intent> editLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::edited);

    void edited(ActivityResult r) {
        if (r.getResultCode()==RESULT_OK && r.getData()!=null) {
            String out = r.getData().getStringExtra("out");
            if (out!=null && selectedIndex>=0 && selectedIndex<paths.size()) { paths.set(selectedIndex,out); showSel(); }
        }
    }

    @Override public void onCreate(Bundle b){
        super.onCreate(b);
        // Store is set up before the extras are read and the views are built.
        Store.init(this);
        chat = getIntent().getStringExtra("chat");
        kind = getIntent().getStringExtra("kind");
        ArrayList<String> in = getIntent().getStringArrayListExtra("paths");
        // Missing extras or an empty list close the screen before any view is created.
        if (chat==null || kind==null || in==null || in.isEmpty()) { finish(); return; }
        // Paths whose files no longer exist are skipped. If none remain, the screen closes.
        for (String p : in) if (new java.io.File(p).exists()) paths.add(p);
        if (paths.isEmpty()) { finish(); return; }
        // The sublist is copied into a new list. For example, 13 paths become the first 10.
        if (paths.size() > MAX_PHOTOS) paths = new ArrayList<>(paths.subList(0, MAX_PHOTOS));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(UI.BG);
        root.setPadding(UI.dp(this,12),UI.dp(this,8),UI.dp(this,12),UI.dp(this,12));

        // верхняя панель: закрыть · счётчик
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = UI.tv(this, "✕", 26, Color.WHITE, true);
        back.setPadding(UI.dp(this,6),UI.dp(this,4),UI.dp(this,16),UI.dp(this,4));
        // Closes without setting a result, so the caller gets the default RESULT_CANCELED.
        back.setOnClickListener(v -> finish());
        bar.addView(back);
        counter = UI.tv(this, "", 16, Color.WHITE, true);
        // Weight 1 lets the counter take the rest of the bar's width.
        bar.addView(counter, new LinearLayout.LayoutParams(0,-2,1));
        root.addView(bar);

        // большая карточка выбранного файла
        FrameLayout picture = new FrameLayout(this); picture.setBackgroundColor(Color.BLACK);
        bigImage = new ImageView(this); bigImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        videoView = new VideoView(this); videoView.setVisibility(View.GONE);
        picture.addView(bigImage, new FrameLayout.LayoutParams(-1,-1));
        // Image and video views are stacked; showSel makes only one of them visible.
        picture.addView(videoView, new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));
        // Height 0 with weight 1 makes the picture fill the space left by the bar, strip, caption
        // and buttons.
        root.addView(picture, new LinearLayout.LayoutParams(-1,0,1));

        // дорожка эскизов
        strip = new HorizontalScrollView(this); strip.setHorizontalScrollBarEnabled(false);
        thumbs = new LinearLayout(this); thumbs.setOrientation(LinearLayout.HORIZONTAL);
        thumbs.setPadding(0,UI.dp(this,10),0,UI.dp(this,4));
        strip.addView(thumbs); root.addView(strip);

        // подпись + отправить / править
        caption = new EditText(this); caption.setHint(R.string.media_caption); caption.setTextColor(Color.WHITE);
        caption.setHintTextColor(0xFF9A9A9A); caption.setBackground(UI.rr(this,UI.CARD,18));
        caption.setPadding(UI.dp(this,14),UI.dp(this,10),UI.dp(this,14),UI.dp(this,10));
        caption.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); caption.setMaxLines(3);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1,-2); cp.topMargin=UI.dp(this,8); root.addView(caption, cp);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        View send = UI.btn(this, getString(R.string.media_send), true);
        // Send and edit each get weight 1, so they split the row equally.
        send.setLayoutParams(new LinearLayout.LayoutParams(0,UI.dp(this,52),1));
        View edit = UI.btn(this, getString(R.string.edit), false);
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(0,UI.dp(this,52),1); ep.leftMargin=UI.dp(this,10); edit.setLayoutParams(ep);
        ((LinearLayout.LayoutParams)send.getLayoutParams()).topMargin = UI.dp(this,12);
        ((LinearLayout.LayoutParams)edit.getLayoutParams()).topMargin = UI.dp(this,12);
        send.setOnClickListener(v -> sendAll());
        edit.setOnClickListener(v -> editCurrent());
        actions.addView(send); actions.addView(edit);
        root.addView(actions);

        setContentView(root);
        // First render, after the views exist, since showSel uses them.
        showSel();
    }

    @Override public boolean canRecreate(){ return false; }

    /**
     * The counter shows "video", "photo" for a single photo, or a position such as "2 / 5" when
     * selectedIndex is 1 of five files. The strip is shown only for more than one file.
     */
    public void showSel(){
        if (paths.isEmpty()) { finish(); return; }
        if (selectedIndex >= paths.size()) selectedIndex = paths.size()-1;
        boolean vid = kind.equals("vid");
        counter.setText(vid ? getString(R.string.video) : (paths.size()==1 ? getString(R.string.photo) : (selectedIndex+1)+" / "+paths.size()));
        strip.setVisibility(paths.size()>1 ? View.VISIBLE : View.GONE);
        if (vid) {
            bigImage.setVisibility(View.GONE); videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(paths.get(selectedIndex));
            // The video is set to 1 ms. Once prepared, it loops, scaled to fit, and starts
            // playing.
            videoView.seekTo(1);
            videoView.setOnPreparedListener(mp -> { mp.setLooping(true); mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT); videoView.start(); });
        } else {
            videoView.stopPlayback(); videoView.setVisibility(View.GONE); bigImage.setVisibility(View.VISIBLE);
            bigImage.setImageBitmap(BitmapFactory.decodeFile(paths.get(selectedIndex)));
        }
        // Thumbnails are rebuilt on every change, so the highlight ring follows selectedIndex.
        buildThumbs();
    }

    /**
     * Each cell captures its own index0 for select and remove. When removal drops the selection
     * past the end, it is clamped. For example, removing the last of three files while it is
     * selected leaves selectedIndex 1.
     */
    public void buildThumbs(){
        thumbs.removeAllViews();
        if (paths.size()<2) return;       // дорожку эскизов показываем только для альбома
        for (int index = 0; index < paths.size(); index++) {
            final int index0 = index;
            FrameLayout cell = new FrameLayout(this);
            ImageView th = new ImageView(this); th.setScaleType(ImageView.ScaleType.CENTER_CROP);
            th.setImageBitmap(BitmapFactory.decodeFile(paths.get(index)));
            cell.addView(th, new FrameLayout.LayoutParams(UI.dp(this,64),UI.dp(this,64)));
            boolean sel = index==selectedIndex;
            // The selected cell gets a 2dp accent ring; the others get a plain black rounded
            // background.
            cell.setBackground(sel ? UI.ring(this,UI.ACC,12,2) : UI.rr(this,Color.BLACK,12));
            cell.setPadding(UI.dp(this,2),UI.dp(this,2),UI.dp(this,2),UI.dp(this,2));
            TextView rm = UI.tv(this, "✕", 12, Color.WHITE, true);
            rm.setGravity(Gravity.CENTER); rm.setBackground(UI.rr(this,0xCC000000,10));
            rm.setPadding(UI.dp(this,5),0,UI.dp(this,5),0);
            cell.addView(rm, new FrameLayout.LayoutParams(-2,-2,Gravity.END|Gravity.TOP));
            rm.setOnClickListener(v -> { paths.remove(index0); if (selectedIndex>=paths.size()) selectedIndex=Math.max(0,paths.size()-1); showSel(); });
            cell.setOnClickListener(v -> { selectedIndex=index0; showSel(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UI.dp(this,68),UI.dp(this,68)); lp.rightMargin=UI.dp(this,8);
            thumbs.addView(cell, lp);
        }
    }

    /**
     * The output goes to a new cache file named with the current milliseconds, and the editor is
     * picked by kind. editLauncher's callback stores the returned path.
     */
    public void editCurrent(){
        if (selectedIndex<0||selectedIndex>=paths.size()) return;
        String path = paths.get(selectedIndex);
        if (kind.equals("vid")) {
            String out = new java.io.File(getCacheDir(),"edit_vid_" + System.currentTimeMillis() + ".mp4").getPath();
            editLauncher.launch(new Intent(this, VideoEditActivity.class).putExtra("in", path).putExtra("out", out));
            return;
        }
        String out = new java.io.File(getCacheDir(),"edit_out_" + System.currentTimeMillis() + ".jpg").getPath();
        editLauncher.launch(new Intent(this, PhotoEditActivity.class).putExtra("in", path).putExtra("out", out));
    }

    /**
     * paths, kind and chat are copied first, so the background thread is not affected by later
     * changes on screen.
     */
    public void sendAll(){
        // A second tap while the album is still going out sends nothing more.
        if (sending) return;
        sending = true;
        String cap = caption.getText().toString().trim();
        String replyText = getIntent().getStringExtra("reply");
        String replyId = getIntent().getStringExtra("rid");
        java.util.List<String> paths0 = new ArrayList<>(paths);
        String kind0 = kind, chat0 = chat;
        Toast.makeText(this, R.string.media_send, Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            int sent = 0;
            for (int i=0;i<paths0.size();i++) {
                try {
                    // Files larger than 10*1024*1024 = 10485760 bytes, or missing files, give
                    // null. The file is then skipped with a toast and not counted.
                    byte[] data = readCap(paths0.get(i), 10*1024*1024);
                    if (data==null) { runOnUiThread(() -> showTooBig()); continue; }
                    // The video length is sent in whole seconds, for example 12500 ms becomes 12.
                    // Photos send 0.
                    int sec = kind0.equals("vid") ? VideoEditActivity.durationMs(paths0.get(i)) / 1000 : 0;
                    boolean one = sent==0;
                    // Подпись и reply-цитата — только к первому отправленному файлу альбома.
                    Net.sendMedia(chat0, kind0, data, kind0.equals("vid") ? "video.mp4" : "photo.jpg",
                            sec, one?cap:"", -1, false, one?replyText:null, one?replyId:null);
                    sent++;
                    // A short pause follows each successful send. An exception on any file skips
                    // it with a toast and the loop goes on.
                    Thread.sleep(40);
                } catch(Exception e){ runOnUiThread(() -> Toast.makeText(this, R.string.send_fail, Toast.LENGTH_LONG).show()); }
            }
            // The count is copied into a final variable for the UI-thread lambda.
            final int total = sent;
            runOnUiThread(() -> onSendFinished(total));
        }).start();
    }

    void showTooBig(){ Toast.makeText(this, R.string.too_big, Toast.LENGTH_LONG).show(); }
    /**
     * The screen closes with RESULT_OK once at least one file was sent; when none was, it stays
     * open so the user can send again.
     */
    void onSendFinished(int sent) {
        sending = false;
        if (sent>0) { setResult(RESULT_OK); finish(); }
    }

    @Override public void onPause(){
        super.onPause();
        // Playback pauses when the screen leaves the foreground. Any exception from the video view
        // is ignored.
        try { videoView.pause(); } catch(Exception ignore){}
    }

    /** Читает файл целиком, если он существует и не больше лимита; иначе null. */
    public static byte[] readCap(String path, int cap) throws java.io.IOException {
        // A file of exactly cap bytes is still read; only a longer one gives null.
        java.io.File f = new java.io.File(path);
        if (!f.exists() || f.length()>cap) return null;
        java.io.FileInputStream in = new java.io.FileInputStream(f);
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        // Reads in 8 KB chunks until read returns 0 or -1.
        byte[] buf = new byte[8192]; int r;
        while ((r=in.read(buf))>0) bos.write(buf,0,r);
        in.close(); return bos.toByteArray();
    }
}
