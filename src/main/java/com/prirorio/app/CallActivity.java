/*
 * Runs one audio or video call with a single peer over WebRTC, exchanging JSON signalling messages
 * sent with Net.post and received through signal() on the main thread. An incoming call starts
 * from an offer collected in CallManager.pending and is answered after the user accepts. An
 * outgoing call asks for permissions, builds the peer connection in init() and sends c_offer.
 * CallManager.cur marks the instance that owns the call, and a main-looper Handler drives the
 * ringing timeout, call timer, stats poller, quality adapter and ICE recovery. end() stops all of
 * these, records a chat entry and finishes; onDestroy then releases the media objects.
 */
package com.prirorio.app;

import android.Manifest;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.HardwareVideoEncoderFactory;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

// P2P WebRTC call. Hangup sends c_bye.
public class CallActivity extends BaseAct {
    static final boolean ALLOW_1080    = true;
    /**
     * Video encoder bitrate ceilings in bits per second for 720p and 1080p capture; vMax holds
     * whichever one is in force.
     */
    static final int V_MAX_720  = 2500000;
    static final int V_MAX_1080 = 4500000;
    // Set once a hardware H.264 encoder is found; enables H.264-first ordering in preferVideo().
    static volatile boolean PREF_H264 = false;
    /**
     * V_MIN is the video bitrate floor and V_START the starting estimate, both passed to
     * pc.setBitrate in tuneSenders for video calls.
     */
    static final int V_MIN = 350000, V_START = 1500000;

    PeerConnectionFactory factory;
    JavaAudioDeviceModule adm;
    PeerConnection pc;
    String peer, offer;
    AudioTrack track;
    ToneGenerator tone;
    Ringtone ring;
    Vibrator vib;
    AudioManager audioManager;
    PowerManager.WakeLock prox;
    /**
     * remoteSet decides whether arriving ICE candidates go straight to pc or wait in buf.
     * connectedOnce is set once by onConnected and gates the timer, recovery, proximity and PIP
     * auto-enter. netJustChanged makes recoverNow act even while ICE still reports connected.
     */
    boolean incoming, accepted, video, speaker, muted, remoteSet, ended, connectedOnce, recovering, declined, netJustChanged, showTech, inPip;
    /**
     * Continuation stored by needMedia while a permission request is open;
     * onRequestPermissionsResult runs it, or compares it with upgrade to pick the denial path.
     */
    Runnable after;
    /**
     * elapsedRealtime at the first connection; the base for the on-screen timer and for the
     * duration written by end().
     */
    long connT;

    // consecutive ICE restarts
    int restarts;
    // remoteV is the full-screen remote; localV is a draggable preview.
    EglBase eglBase; VideoCapturer capturer; VideoSource videoSource; VideoTrack vtrack, remoteVideoTrack;
    SurfaceViewRenderer remoteV, localV; SurfaceTextureHelper surfaceHelper;
    /**
     * frontCam only drives the mirroring of the local preview; camOn is applied to the video track
     * and the preview's visibility.
     */
    boolean camOn = true, frontCam = true;
    android.view.View minBtn, pipAvatar; TextView pipName;
    /**
     * Counters for the quality adapter; setCap resets both to zero whenever the capture format
     * changes.
     */
    int qualityHi, qualityLo;
    /**
     * Current capture width and video bitrate cap; addCamera resets them to 1280 and V_MAX_720,
     * and setCap replaces them.
     */
    int capW = 1280, vMax = V_MAX_720;
    /**
     * Connection and ICE state text; teardownPc clears both when the peer connection is rebuilt.
     */
    String connState = "", iceState = "";
    /**
     * Stats poller (CallStatsPoller): every 1.5 s until the call ends or the peer connection is
     * gone. debugText shows the quality label, or the technical text while showTech is on.
     */
    final Runnable statsTick = new CallStatsPoller(this);

    /**
     * Remote candidates that arrived before a remote description existed; drain() adds them to pc
     * and empties the list. Only candidates that pass lanIce are ever placed here.
     */
    final List<IceCandidate> buf = new ArrayList<>();
    /**
     * Main-looper handler for every delayed task; end() clears all of its callbacks at once.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    TextView statusText;
    TextView debugText;
    LinearLayout controls;
    /**
     * Shows minutes and zero-padded seconds since connT, e.g. 125 s gives "2:05", and reposts
     * itself each second until ended is set.
     */
    final Runnable timer = new Runnable() { public void run() {
        if (ended) return;
        long s = (SystemClock.elapsedRealtime() - connT) / 1000;
        statusText.setText(String.format(Locale.US, "\uD83D\uDD12 %d:%02d", s / 60, s % 60));
        handler.postDelayed(this, 1000);
    }};
    /**
     * Posted for 45 s at start and reset to 30 s after accepting or yielding; it ends the call,
     * sending c_bye, if no connection was ever made.
     */
    final Runnable timeout = () -> { if (!connectedOnce && !ended) end(true); };
    /**
     * Ends the call, sending c_bye, unless ICE is connected or completed at the moment it runs.
     */
    final Runnable discCheck = () -> {
        if (ended || pc == null) return;
        PeerConnection.IceConnectionState st = pc.iceConnectionState();
        if (st != PeerConnection.IceConnectionState.CONNECTED && st != PeerConnection.IceConnectionState.COMPLETED)
            end(true);
    };
    /**
     * Clears recovering before recoverNow so that a later scheduleRecover can post again.
     */
    final Runnable recover = () -> { recovering = false; recoverNow(); };
    // Drag the local preview, kept inside the parent's bounds.
    android.view.View.OnTouchListener dragLocal(float[] off) { return (v, e) -> {
        // off[] keeps the distance between the finger and the current translation, captured on
        // DOWN, so the view does not jump under the finger.
        android.view.View par=(android.view.View)v.getParent(); if(par==null) return false;
        switch(e.getActionMasked()){
            case android.view.MotionEvent.ACTION_DOWN: off[0]=e.getRawX()-v.getTranslationX(); off[1]=e.getRawY()-v.getTranslationY(); return true;
            case android.view.MotionEvent.ACTION_MOVE: float nx=e.getRawX()-off[0], ny=e.getRawY()-off[1];
                // Translation limits keep the view inside the parent: e.g. parent 1080 wide, view
                // left 900 and right 1050, so translationX stays within -900 to 30.
                float minX=-v.getLeft(), maxX=(par.getWidth()-v.getRight()), minY=-v.getTop(), maxY=(par.getHeight()-v.getBottom());
                v.setTranslationX(Math.max(minX, Math.min(maxX, nx))); v.setTranslationY(Math.max(minY, Math.min(maxY, ny))); return true;
            // Other actions are not consumed.
            default: return false;
        }
    };}

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        Store.init(this);
        peer = getIntent().getStringExtra("peer");
        incoming = getIntent().getBooleanExtra("in", false);
        video = getIntent().getBooleanExtra("video", false);
        CallActivity live = CallManager.cur;
        // With no peer, or while another live instance owns a call, the screen closes at once.
        // ended is set so onDestroy skips end() and sends no c_bye, and cur is left to the live
        // instance.
        if (peer == null || (live != null && live != this && !live.ended)) { ended = true; finish(); return; }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        if (incoming) {
            // Reads and clears the pending signalling queue while holding the CallManager class
            // lock.
            synchronized (CallManager.class) {
                long offerTs = 0;
                // A later c_offer in the queue overwrites an earlier one; every other entry whose
                // sdp passes lanIce is kept as a candidate.
                for (JSONObject o : CallManager.pending) {
                    if (o.optString("t").equals("c_offer")) {
                        offer = o.optString("sdp");
                        offerTs = o.optLong("ts");
                        // An offer flagged vid=1 turns the screen into a video call even if the
                        // intent said voice.
                        if (o.optInt("vid") == 1) video = true;
                    }
                    else if (lanIce(o)) buf.add(ice(o));
                }
                CallManager.pending.clear();
                // a missing or stale (over 60 s old) offer ends the screen at once
                if (offer == null || System.currentTimeMillis() - offerTs > 60000) {
                    // An offer without ts reads as 0 through optLong, so its age is huge and it
                    // counts as stale.
                    ended = true; NetService.callCancel(this); finish(); return;
                }
            }
        }
        if (video) speaker = true; // video → loudspeaker
        // Must precede any statusText use, since buildCallUi creates statusText and controls.
        buildCallUi();
        // Claimed only after the checks above pass, so a rejected duplicate never replaces the
        // live instance.
        CallManager.cur = this;
        if (incoming) {
            statusText.setText(video ? R.string.incoming_video : R.string.incoming); startRing(); handler.postDelayed(timeout, 45000);
        } else {
            // startCall runs only after the microphone, and for video the camera, are granted.
            statusText.setText(video ? R.string.video_calling : R.string.calling); handler.postDelayed(timeout, 45000); needMedia(this::startCall);
        }
        buildControls();
        // The "answer" extra accepts straight away; posting lets onCreate finish first.
        if (incoming && getIntent().getBooleanExtra("answer", false)) handler.post(this::acceptIfPending);
        updatePip();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // This instance's media is always released; shared state only if it still owns the call.
        boolean wasCur = CallManager.cur == this;
        if (!ended) end(true);
        if (wasCur) CallManager.cur = null;
        // Each release sits in its own try so one failing object does not stop the rest from being
        // freed.
        try { if (prox != null && prox.isHeld()) prox.release(); } catch (Exception ignored) {}
        try { if (capturer != null) { capturer.stopCapture(); capturer.dispose(); } } catch (Exception ignored) {}
        try { if (vtrack != null) vtrack.dispose(); if (videoSource != null) videoSource.dispose(); if (surfaceHelper != null) surfaceHelper.dispose(); } catch (Exception ignored) {}
        try { if (remoteV != null) remoteV.release(); if (localV != null) localV.release(); } catch (Exception ignored) {}
        try { if (eglBase != null) eglBase.release(); } catch (Exception ignored) {}
        // The peer connection is closed and disposed before its factory, then the audio device
        // module.
        try { if (pc != null) { pc.close(); pc.dispose(); } if (factory != null) factory.dispose(); if (adm != null) { adm.release(); adm = null; } } catch (Exception ignored) {}
        // A non-owning instance stops here, so the live call's foreground service and audio mode
        // stay untouched.
        if (!wasCur) return;
        try { stopService(new Intent(this, CallService.class)); } catch (Exception ignored) {}
        if (audioManager != null) audioOff();
    }

    // Round control button sized to fit the row: 5 buttons in video, 2 while ringing, else 4.
    public TextView cbtn(String text, int bgColor, int textColor) {
        // Example at density 3 on a 1080 px screen, video: gap 24, area 1080-72-120 = 888, 888/5 =
        // 177 px per button, then clamped between dp(42) = 126 and the cap taken from Look.btnPct.
        int main = video ? 5 : (incoming && !accepted ? 2 : 4);
        int gap = UI.dp(this, 8);
        int area = getResources().getDisplayMetrics().widthPixels - UI.dp(this, 24) - gap * main;
        int cap = UI.dp(this, Math.round(Look.btnPct() * 62f / 100f));
        int size = Math.max(UI.dp(this, 42), Math.min(cap, area / Math.max(1, main)));
        // Label size is 36% of the button diameter in dp; a 177 px button at density 3 gets about
        // 21.
        float sp = size / getResources().getDisplayMetrics().density * 0.36f;
        TextView b = UI.tv(this, text, sp, textColor, true);
        b.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setShape(android.graphics.drawable.GradientDrawable.OVAL); bg.setColor(bgColor);
        b.setBackground(bg);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(size, size);
        p.setMargins(gap / 2, 0, gap / 2, 0);
        b.setLayoutParams(p);
        return b;
    }
    /**
     * Same sizing as the text variant, so icon and text buttons in one row share a diameter.
     */
    public android.view.View cbtn(int iconId, int bgColor, int tint) {
        int main = video ? 5 : (incoming && !accepted ? 2 : 4);
        int gap = UI.dp(this, 8);
        int area = getResources().getDisplayMetrics().widthPixels - UI.dp(this, 24) - gap * main;
        int cap = UI.dp(this, Math.round(Look.btnPct() * 62f / 100f));
        int size = Math.max(UI.dp(this, 42), Math.min(cap, area / Math.max(1, main)));
        // The diameter in dp is passed to Icons.button as the icon size.
        int iconDp = Math.round(size / getResources().getDisplayMetrics().density);
        android.view.View b = Icons.button(this, iconId, iconDp, true, bgColor, tint);
        b.setElevation(UI.dp(this, 4));
        // Margins are set on the layout params the button already carries, so each button gets
        // half a gap on each side.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) b.getLayoutParams();
        p.setMargins(gap / 2, 0, gap / 2, 0);
        return b;
    }

    public void buildCallUi() {
        String name = Store.display(this, peer);
        // Voice layout: avatar, name, status and debug lines centred in a column, with the control
        // row below.
        if (!video) {
            LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(UI.BG);
            LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(UI.dp(this, 140), UI.dp(this, 140));
            cp.bottomMargin = UI.dp(this, 24);
            pipAvatar = UI.chatAvatar(this, peer, name, 140);
            col.addView(pipAvatar, cp);
            TextView nm = UI.tv(this, name, 30, 0xFFFFFFFF, true); nm.setGravity(Gravity.CENTER);
            col.addView(nm); pipName = nm;
            statusText = UI.tv(this, "", 18, 0xFF9A9B9A, false); statusText.setGravity(Gravity.CENTER);
            statusText.setPadding(0, UI.dp(this, 8), 0, 0); col.addView(statusText);
            debugText = UI.tv(this, "", 12, 0xFF9A9B9A, false); debugText.setGravity(Gravity.CENTER);
            debugText.setPadding(0, UI.dp(this, 10), 0, 0); col.addView(debugText);
            debugText.setOnClickListener(this::toggleTech);
            // Height 0 with weight 1 lets the column fill everything above the control row.
            root.addView(col, new LinearLayout.LayoutParams(-1, 0, 1f));
            controls = new LinearLayout(this); controls.setGravity(Gravity.CENTER);
            controls.setPadding(UI.dp(this, 8), UI.dp(this, 16), UI.dp(this, 8), UI.dp(this, 36));
            root.addView(controls);
            // The minimize button exists only when the device supports picture-in-picture.
            if (pipOk()) { minBtn = Icons.bare(this, Icons.MINI, 44, 0xFFFFFFFF, 10);
                LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(UI.dp(this, 44), UI.dp(this, 44));
                mp.leftMargin = UI.dp(this, 12); mp.topMargin = UI.dp(this, 36);
                // Index 0 places it above the column in the vertical root.
                root.addView(minBtn, 0, mp); minBtn.setOnClickListener(this::enterPipFromView); }
            // Applies the current PIP state to the newly built views.
            setContentView(root); applyPip(); return;
        }
        // Video layout
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // buildCallUi runs again on a video upgrade, so old renderers are released before new ones
        // are initialised.
        try { if (remoteV != null) { remoteV.release(); remoteV = null; } if (localV != null) { localV.release(); localV = null; } } catch (Exception ignored) {}
        // Reuses the EGL context from init(), so renderers and codecs share it.
        if (eglBase == null) eglBase = EglBase.create();
        remoteV = new SurfaceViewRenderer(this); remoteV.init(eglBase.getEglBaseContext(), null);
        remoteV.setEnableHardwareScaler(true); remoteV.setMirror(false);
        // Fills the screen when the remote frame matches the screen orientation and fits it when
        // it does not.
        remoteV.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        localV = new SurfaceViewRenderer(this); localV.init(eglBase.getEglBaseContext(), null);
        // The preview is mirrored for the front camera and set as a media overlay so its surface
        // draws above the remote one.
        localV.setMirror(true); localV.setZOrderMediaOverlay(true); localV.setEnableHardwareScaler(true);
        localV.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        root.addView(remoteV, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(UI.dp(this, 112), UI.dp(this, 160),
            Gravity.TOP | Gravity.END); lp.topMargin = UI.dp(this, 36); lp.rightMargin = UI.dp(this, 12);
        root.addView(localV, lp);
        // Each renderer gets its own offset array for the drag listener.
        float[] off = new float[2]; localV.setOnTouchListener(dragLocal(off));
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.VERTICAL);
        top.setGravity(Gravity.CENTER_HORIZONTAL); top.setPadding(UI.dp(this, 16), UI.dp(this, 28), UI.dp(this, 16), 0);
        // Video has no avatar, so applyPip skips avatar sizing.
        pipAvatar = null;
        pipName = UI.tv(this, name, 22, 0xFFFFFFFF, true); pipName.setGravity(Gravity.CENTER); top.addView(pipName);
        statusText = UI.tv(this, "", 16, 0xFFFFFFFF, false); statusText.setGravity(Gravity.CENTER); top.addView(statusText);
        debugText = UI.tv(this, "", 11, 0xFFCCCCCC, false); debugText.setGravity(Gravity.CENTER); top.addView(debugText);
        debugText.setOnClickListener(this::toggleTech);
        root.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        controls = new LinearLayout(this); controls.setGravity(Gravity.CENTER);
        controls.setPadding(UI.dp(this, 8), UI.dp(this, 12), UI.dp(this, 8), UI.dp(this, 28));
        root.addView(controls, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        if (pipOk()) { minBtn = Icons.bare(this, Icons.MINI, 44, 0xFFFFFFFF, 10);
            FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(UI.dp(this, 44), UI.dp(this, 44),
                Gravity.TOP | Gravity.START); mp.leftMargin = UI.dp(this, 8); mp.topMargin = UI.dp(this, 30);
            root.addView(minBtn, mp);
            minBtn.setOnClickListener(this::enterPipFromView); }
        setContentView(root);
        // After a rebuild, tracks that already exist are attached to the new renderers.
        try { if (remoteVideoTrack != null) remoteVideoTrack.addSink(remoteV); if (vtrack != null) vtrack.addSink(localV); } catch (Exception ignored) {}
        applyPip();
    }

    /**
     * CallStatsPoller reads showTech to choose between the quality label and the technical text.
     */
    private void toggleTech(android.view.View ignored) { showTech = !showTech; }

    private void enterPipFromView(android.view.View ignored) { enterPip(); }

    public int btnFill() { return Look.btnColor(); }

    /**
     * Rebuilt from scratch on each state change. Button counts match the sizing in cbtn: 2 while
     * ringing, 4 for voice (mute, video, speaker, hang up), 5 for video (mute, camera, flip,
     * speaker, hang up).
     */
    public void buildControls() {
        controls.removeAllViews();
        if (incoming && !accepted) {
            android.view.View decline = cbtn(Icons.HANGUP, 0xFFE53935, 0xFFFFFFFF);
            android.view.View accept = cbtn(video ? Icons.VIDEO : Icons.PHONE, 0xFF2ECC71, 0xFF111111);
            decline.setOnClickListener(this::declineCall);
            accept.setOnClickListener(this::acceptCall);
            controls.addView(decline); controls.addView(accept);
            return;
        }
        // An active toggle is drawn inverted: white fill, dark icon.
        android.view.View mute = cbtn(muted ? Icons.MICOFF : Icons.MIC, muted ? 0xFFFFFFFF : btnFill(),
            muted ? 0xFF111111 : 0xFFFFFFFF);
        android.view.View spk = cbtn(speaker ? Icons.SPEAKER : Icons.SPKOFF,
            speaker ? 0xFFFFFFFF : btnFill(), speaker ? 0xFF111111 : 0xFFFFFFFF);
        android.view.View hang = cbtn(Icons.HANGUP, 0xFFE53935, 0xFFFFFFFF);
        mute.setOnClickListener(this::toggleMute); spk.setOnClickListener(this::toggleSpeaker);
        hang.setOnClickListener(this::endCall);
        controls.addView(mute);
        if (!video) {
            android.view.View camUp = cbtn(Icons.VIDEO, btnFill(), 0xFFFFFFFF);
            camUp.setOnClickListener(this::upgradeVideoFromButton);
            controls.addView(camUp);
        }
        if (video) {
            android.view.View camT = cbtn(camOn ? Icons.VIDEO : Icons.CAMOFF, camOn ? btnFill() : 0xFFFFFFFF,
                camOn ? 0xFFFFFFFF : 0xFF111111);
            android.view.View flip = cbtn(Icons.FLIP, btnFill(), 0xFFFFFFFF);
            camT.setOnClickListener(this::toggleCamera); flip.setOnClickListener(this::switchCamera);
            controls.addView(camT); controls.addView(flip);
        }
        controls.addView(spk); controls.addView(hang);
    }

    private void endCall(android.view.View ignored) { end(true); }

    private void upgradeVideoFromButton(android.view.View ignored) { upgradeVideo(); }

    private void toggleCamera(android.view.View ignored) {
        camOn = !camOn;
        // Disabling the track stops sending frames without stopping the capturer.
        if (vtrack != null) vtrack.setEnabled(camOn);
        // INVISIBLE keeps the preview's place in the layout.
        if (localV != null) localV.setVisibility(camOn ? View.VISIBLE : View.INVISIBLE);
        buildControls();
    }

    private void switchCamera(android.view.View ignored) {
        // A null handler means no callback is wanted when the switch completes.
        if (capturer instanceof CameraVideoCapturer) ((CameraVideoCapturer) capturer).switchCamera(null);
        frontCam = !frontCam;
        // Mirroring follows frontCam.
        if (localV != null) localV.setMirror(frontCam);
    }

    /**
     * declined is set before end() so an incoming call rejected while ringing writes no chat
     * entry.
     */
    private void declineCall(android.view.View ignored) { declined = true; end(true); }

    private void acceptCall(android.view.View ignored) { accept(); }

    private void toggleMute(android.view.View ignored) { muted = !muted; if (track != null) track.setEnabled(!muted); buildControls(); }

    /**
     * updProx follows, since proximity screen-off applies only while audio is on the earpiece.
     */
    private void toggleSpeaker(android.view.View ignored) { speaker = !speaker; route(speaker); updProx(); buildControls(); }

    // callback on connectivity change: restart ICE shortly after the network switched
    public void netChanged() { runOnUiThread(this::recoverAfterNetChange); }

    private void recoverAfterNetChange() {
        // Only a call that has connected is recovered; the 1.5 s delay lets the new network
        // settle.
        if (!connectedOnce || ended) return;
        // netJustChanged makes recoverNow restart ICE even if the state still reads connected.
        netJustChanged = true; scheduleRecover(1500);
    }

    public void scheduleRecover(long delay) {
        // recovering stops a second recovery from being queued while one is pending.
        if (recovering || ended) return;
        recovering = true; handler.postDelayed(recover, delay);
    }

    @Override public void onNewIntent(Intent i) {
        super.onNewIntent(i); setIntent(i);
        // An "answer" intent delivered to the existing screen accepts a call that is still
        // ringing.
        if (incoming && !accepted && !ended && i != null && i.getBooleanExtra("answer", false)) accept();
    }

    // acquire audio focus + MODE_IN_COMMUNICATION, raise a low call volume to 2/3
    public void audioOn() {
        try {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            AudioFocusRequest req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setOnAudioFocusChangeListener(audioFocusListener).build();
            // Kept so audioOff can abandon the same focus request.
            focusReq = req;
            audioManager.requestAudioFocus(req);
            audioManager.setMicrophoneMute(false);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            // Example: max 15 gives threshold 5, so volume 5 is raised to 10; with max 2 the
            // threshold is 0 and volume 0 becomes max(1, 1) = 1.
            if (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) <= max / 3)
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, Math.max(1, max * 2 / 3), 0);
        } catch (Exception ignored) {}
        // Outside the try so routing happens even when focus or volume calls fail.
        route(speaker);
    }

    public void audioErr(String m) { runOnUiThread(() -> Toast.makeText(this, "audio: " + m, Toast.LENGTH_LONG).show()); }

    // route to the loudspeaker, or to a headset / the earpiece
    public void route(boolean toSpeaker) {
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                // From API 31 the communication device is chosen explicitly; the loop keeps the
                // last device seen of each kind.
                List<android.media.AudioDeviceInfo> devs = audioManager.getAvailableCommunicationDevices();
                android.media.AudioDeviceInfo spk = null, bt = null, ear = null;
                for (android.media.AudioDeviceInfo d : devs) {
                    int t = d.getType();
                    // The speaker is recorded only when speaker output is wanted, so target stays
                    // null otherwise.
                    if (t == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER && toSpeaker) spk = d;
                    if (t == android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) ear = d;
                    if (t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || t == android.media.AudioDeviceInfo.TYPE_BLE_HEADSET
                        || t == android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || t == android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || t == android.media.AudioDeviceInfo.TYPE_USB_HEADSET) bt = d;
                }
                // Speaker when asked; otherwise a Bluetooth, wired or USB headset is preferred
                // over the earpiece.
                android.media.AudioDeviceInfo target = toSpeaker ? spk : (bt != null ? bt : ear);
                // With no target, or if the device is refused, control falls through to the older
                // speakerphone switch.
                if (target != null && audioManager.setCommunicationDevice(target)) return;
            }
            audioManager.setSpeakerphoneOn(toSpeaker);
        } catch (Exception e) {
            // After any failure the speakerphone switch is tried once more on its own.
            try { audioManager.setSpeakerphoneOn(toSpeaker); } catch (Exception ignored) {}
        }
    }

    // release audio focus and return to MODE_NORMAL
    public void audioOff() {
        try {
            // Undoes the device choice made in route().
            if (Build.VERSION.SDK_INT >= 31) audioManager.clearCommunicationDevice();
            // focusReq is set only once audioOn has run; otherwise the listener-based abandon is
            // used.
            if (focusReq instanceof AudioFocusRequest) audioManager.abandonAudioFocusRequest((AudioFocusRequest) focusReq);
            else audioManager.abandonAudioFocus(audioFocusListener);
            audioManager.setMode(AudioManager.MODE_NORMAL); audioManager.setSpeakerphoneOn(false);
        } catch (Exception ignored) {}
    }

    Object focusReq; AudioManager.OnAudioFocusChangeListener audioFocusListener = ignored -> {};

    public void startRing() { Ringer.start(getApplicationContext()); }

    /**
     * Outgoing ringback on the voice-call stream at volume 70; if creation fails tone stays null
     * and stopTone does nothing.
     */
    public void startTone() { try { tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70);
        tone.startTone(ToneGenerator.TONE_SUP_RINGTONE); } catch (Exception e) { tone = null; } }

    public void stopRing() { Ringer.stop(); }

    public void stopTone() { try { if (tone != null) { tone.stopTone(); tone.release(); tone = null; } } catch (Exception ignored) {} }

    public void end(boolean notify) {
        // Idempotent: later calls return at once, so a single c_bye and chat entry are produced.
        if (ended) return;
        // Clearing every handler callback stops the timer, timeout, stats poller, quality adapter
        // and any pending recovery.
        ended = true; stopRing(); stopTone(); handler.removeCallbacksAndMessages(null); NetService.callCancel(this);
        // notify is false when the peer's c_bye caused the end, so no bye is echoed back.
        if (notify) Net.post(peer, J("t", "c_bye"));
        // a declined incoming call leaves no entry in the chat
        if (!incoming || accepted || !declined) {
            // Examples: a connected video call of 125 s gives "vcall:125"; an incoming call never
            // accepted gives "missed"; an outgoing or accepted call that never connected gives
            // "noans".
            String entry = connectedOnce ? (video ? "vcall:" : "call:") + (SystemClock.elapsedRealtime() - connT) / 1000
                : (incoming && !accepted ? "missed" : "noans");
            Store.addSys(peer, entry); Net.ping(peer);
        }
        finish();
    }

    // media + PC on main thread
    public void init() {
        // Audio mode and focus are taken before the audio device module is created.
        audioOn();
        androidx.core.content.ContextCompat.startForegroundService(this,
            new Intent(this, CallService.class).putExtra("peer", peer).putExtra("video", video));
        // Runs on every init, including after teardownPc when a caller yields to the peer's offer.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(getApplicationContext()).createInitializationOptions());
        // Hardware echo cancelling and noise suppression are off; the software constraints set
        // below are used instead.
        adm = JavaAudioDeviceModule.builder(getApplicationContext())
            .setUseHardwareAcousticEchoCanceler(false)
            .setUseHardwareNoiseSuppressor(false)
            .setAudioTrackErrorCallback(new JavaAudioDeviceModule.AudioTrackErrorCallback() {
                public void onWebRtcAudioTrackError(String m) { audioErr(m); }
                public void onWebRtcAudioTrackInitError(String m) { audioErr("init: " + m); }
                public void onWebRtcAudioTrackStartError(
                    JavaAudioDeviceModule.AudioTrackStartErrorCode c, String m) { audioErr("start: " + m); }
            }).createAudioDeviceModule();
        adm.setSpeakerMute(false); adm.setMicrophoneMute(false);
        PeerConnectionFactory.Builder fb = PeerConnectionFactory.builder().setAudioDeviceModule(adm);
        // Both branches build the same codec factories, so a voice call can add a camera later
        // without a new factory.
        if (video) {
            if (eglBase == null) eglBase = EglBase.create();
            // The two flags enable the Intel VP8 encoder and H.264 High profile.
            fb.setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true));
            fb.setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()));
        } else {
            if (eglBase == null) eglBase = EglBase.create();
            fb.setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true));
            fb.setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()));
        }
        factory = fb.createPeerConnectionFactory();
        // PREF_H264 is set when a hardware H264 encoder is present.
        try { org.webrtc.VideoCodecInfo[] h264Enc = new HardwareVideoEncoderFactory(
            eglBase.getEglBaseContext(), true, true).getSupportedCodecs();
            for (org.webrtc.VideoCodecInfo ci : h264Enc) if ("H264".equalsIgnoreCase(ci.name)) PREF_H264 = true;
        } catch (Throwable ignored) {}
        // Without worldCalls no ICE servers are given, so only local host candidates are gathered.
        java.util.List<PeerConnection.IceServer> ice = Net.worldCalls() ? Net.iceServers() : new ArrayList<>();
        PeerConnection.RTCConfiguration rc = new PeerConnection.RTCConfiguration(ice);
        rc.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // Relay-only applies only when worldCalls is also on.
        if (Net.worldCalls() && Net.relayOnly()) rc.iceTransportsType = PeerConnection.IceTransportsType.RELAY;
        // Continual gathering keeps producing candidates after a network change, which ICE
        // restarts rely on.
        rc.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rc.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        rc.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rc.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rc.keyType = PeerConnection.KeyType.ECDSA;
        rc.iceCandidatePoolSize = 0;
        rc.enableDscp = true;
        rc.audioJitterBufferFastAccelerate = true;
        // ICE states drive recovery; connection-state changes refresh the PIP actions.
        pc = factory.createPeerConnection(rc, new CallPeerObserver(this));
        // Removing first avoids two poll loops when init runs again.
        handler.removeCallbacks(statsTick); handler.post(statsTick);
        MediaConstraints mc = new MediaConstraints();
        // Legacy audio processing keys are passed as optional constraints set to true.
        for (String k : new String[]{"googEchoCancellation", "googEchoCancellation2",
                "googAutoGainControl", "googNoiseSuppression", "googHighpassFilter", "googTypingNoiseDetection"})
            mc.optional.add(new MediaConstraints.KeyValuePair(k, "true"));
        track = factory.createAudioTrack("a0", factory.createAudioSource(mc));
        track.setEnabled(!muted);
        // Audio and video tracks share stream id "s0".
        pc.addTrack(track, Collections.singletonList("s0"));
        if (video) addCamera();
        // Video calls start on the loudspeaker, which init re-applies here.
        if (speaker) route(true);
    }


    public void needMedia(Runnable ready) {
        ArrayList<String> need = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.RECORD_AUDIO);
        if (video && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.CAMERA);
        // With nothing missing the continuation runs at once on the caller's thread; otherwise it
        // waits for the result under request code 7.
        if (need.isEmpty()) ready.run();
        else { after = ready; requestPermissions(need.toArray(new String[0]), 7); }
    }

    @Override public void onRequestPermissionsResult(int rc, String[] p, int[] r) {
        super.onRequestPermissionsResult(rc, p, r);
        boolean ok = r.length > 0; for (int x : r) if (x != PackageManager.PERMISSION_GRANTED) ok = false;
        // An empty result array, as with a cancelled request, counts as a denial. A denied camera
        // upgrade keeps the voice call as it was; any other denial ends the call and marks it declined.
        if (ok && after != null) after.run(); else if (after == upgrade && pc != null) video = false; else { declined = true; end(true); }
    }


    public void onConnected() {
        // Runs once per call; later ICE reconnections do not restart the timer.
        if (connectedOnce || ended) return;
        // Senders exist by now, so their bitrate limits can be applied.
        connectedOnce = true; connT = SystemClock.elapsedRealtime(); tuneSenders();
        // qosTick starts 5 s after the first connection and then repeats every 3 s until the call
        // ends.
        handler.postDelayed(qosTick, 5000);
        // Ringback stops, the no-answer timeout is cancelled and the timer starts from connT.
        stopTone(); handler.removeCallbacks(timeout); handler.post(timer); updProx(); buildControls(); updatePip();
    }

    // Quality adaptation (CallQualityAdapter): every 3 s, moves the capture between 720p and 1080p.
    final Runnable qosTick = new CallQualityAdapter(this);

    public void setCap(int w, int h, int maxBps) {
        // A voice call has no capturer, so nothing changes.
        try { if (capturer == null) return;
            // Capture restarts at 30 fps, the quality counters reset and the new bitrate cap is
            // pushed to the senders.
            capturer.changeCaptureFormat(w, h, 30); capW = w; vMax = maxBps; qualityHi = 0; qualityLo = 0; tuneSenders();
        } catch (Exception ignored) {}
    }

    // Audio capped at 64 kbps; video at vMax with a V_MIN floor, 30 fps, no resolution scaling.
    public void tuneSenders() {
        try {
            for (RtpSender s : pc.getSenders()) {
                RtpParameters sp = s.getParameters();
                // Senders without encodings are skipped.
                if (sp.encodings == null || sp.encodings.isEmpty()) continue;
                boolean a = s.track() != null && org.webrtc.MediaStreamTrack.AUDIO_TRACK_KIND.equals(s.track().kind());
                boolean v = s.track() != null && org.webrtc.MediaStreamTrack.VIDEO_TRACK_KIND.equals(s.track().kind());
                // Senders whose track is missing or of another kind are left unchanged.
                if (!a && !v) continue;
                for (RtpParameters.Encoding e : sp.encodings) {
                    e.maxBitrateBps = a ? 64000 : vMax;
                    if (!a) { e.minBitrateBps = V_MIN; e.maxFramerate = 30; e.scaleResolutionDownBy = 1d; }
                }
                // degradationPreference is set by reflection, it is missing in some WebRTC builds
                if (!a) try { sp.getClass().getField("degradationPreference").set(sp,
                        java.lang.Enum.valueOf(org.webrtc.RtpParameters.DegradationPreference.class, "BALANCED"));
                } catch (Throwable ignored) {}
                // Applied per sender; an exception anywhere stops tuning of the remaining senders.
                s.setParameters(sp);
            }
            // Example on a 720p call: min 350000, start 1500000, max 2500000 bps.
            if (video) pc.setBitrate(V_MIN, V_START, vMax);
        } catch (Exception ignored) {}
    }

    /**
     * Guard for the posted accept, which may run after the call ended or was already accepted.
     */
    private void acceptIfPending() { if (!ended && !accepted) accept(); }

    // Caller switched to video: show the video layout, then answer with the camera.
    void answerWithOffer(String sdp) { buildCallUi(); buildControls(); reAnswer(sdp, true); }

    public void upgradeVideo() {
        // video is set before needMedia so the camera permission is requested too.
        if (video || ended) return;
        video = true; needMedia(upgrade);
    }
    /**
     * A field rather than a new lambda each time, so onRequestPermissionsResult can recognise it
     * by identity.
     */
    final Runnable upgrade = this::startVideoUpgrade;

    void startVideoUpgrade() {
        // Video switches to the loudspeaker, and the video layout is built before the camera is
        // added.
        speaker = true;
        buildCallUi();
        buildControls();
        statusText.setText(connectedOnce ? "" : getString(R.string.video_calling));
        // Without a peer connection the call has not started yet, so it starts now as a video
        // call.
        if (pc == null) { startCall(); return; }
        addCamera();
        route(true);
        MediaConstraints mc = new MediaConstraints();
        pc.createOffer(new SdpA() { public void onCreateSuccess(SessionDescription s) {
                s = tuned(s); pc.setLocalDescription(new SdpA(), s);
                // Before any remote description the offer goes out as a fresh c_offer; afterwards
                // as a c_re renegotiation, flagged vid=1 so the peer switches to video.
                Net.post(peer, J("t", remoteSet ? "c_re" : "c_offer", "sdp", s.description, "vid", 1)); }}, mc);
    }

    public void startCall() {
        // init must come first because createOffer needs pc.
        init();
        startTone();
        pc.createOffer(new SdpA() { public void onCreateSuccess(SessionDescription s) {
                s = tuned(s); pc.setLocalDescription(new SdpA(), s);
                Net.post(peer, J("t", "c_offer", "sdp", s.description, "vid", video ? 1 : 0)); }}, new MediaConstraints());
    }

    /**
     * The 30 s timeout now bounds the time to connect rather than to answer.
     */
    public void accept() { accepted = true; stopRing(); NetService.callCancel(this); buildControls(); statusText.setText("…");
        handler.removeCallbacks(timeout); handler.postDelayed(timeout, 30000); needMedia(this::answer); }

    public void answer() {
        // An offer without a SHA-256 DTLS fingerprint, or carrying SDES crypto lines, ends the
        // call and sends c_bye.
        if (offer == null || !secureSdp(offer)) { end(true); return; }
        init();
        // CallOfferSet: once the remote offer is set, buffered candidates are drained on the UI
        // thread (adding them earlier would fail without a remote description) and c_answer sent.
        pc.setRemoteDescription(new CallOfferSet(this), new SessionDescription(SessionDescription.Type.OFFER, offer));
    }

    // Add the camera track + show the local preview.
    public void addCamera() {
        try {
            // The foreground service is restarted with video set, so it also covers camera use.
            try { androidx.core.content.ContextCompat.startForegroundService(this,
                new Intent(this, CallService.class).putExtra("peer", peer).putExtra("video", true)); }
            catch (Exception ignored) {}
            org.webrtc.Camera2Enumerator en = new org.webrtc.Camera2Enumerator(this);
            String front = null, other = null;
            // Keeps the last front-facing name and the last other one, and prefers the front
            // camera.
            for (String n : en.getDeviceNames()) { if (en.isFrontFacing(n)) front = n; else other = n; }
            String camId = front != null ? front : other;
            // With no camera or no EGL context the method returns and the call stays audio-only.
            if (camId == null) return;
            capturer = en.createCapturer(camId, null);
            if (capturer == null || eglBase == null) return;
            surfaceHelper = SurfaceTextureHelper.create("cap", eglBase.getEglBaseContext());
            videoSource = factory.createVideoSource(capturer.isScreencast());
            capturer.initialize(surfaceHelper, this, videoSource.getCapturerObserver());
            // Capture always starts at 1280x720, 30 fps, with the 720p bitrate cap.
            capturer.startCapture(1280, 720, 30); capW = 1280; vMax = V_MAX_720;
            vtrack = factory.createVideoTrack("v0", videoSource);
            // Honours an earlier camera-off choice.
            vtrack.setEnabled(camOn);
            pc.addTrack(vtrack, Collections.singletonList("s0"));
            if (localV != null) vtrack.addSink(localV);
        } catch (Exception e) { /* no camera — the call stays audio-only */ }
    }

    // Tear down the peer connection and media, keeping the screen.
    public void teardownPc() {
        // Pollers are stopped first because they read pc.
        handler.removeCallbacks(statsTick); handler.removeCallbacks(qosTick);
        try { if (pc != null) { pc.close(); pc.dispose(); pc = null; } } catch (Exception ignored) {}
        try { if (capturer != null) { capturer.stopCapture(); capturer.dispose(); capturer = null; } } catch (Exception ignored) {}
        try { if (vtrack != null) { if (localV != null) vtrack.removeSink(localV); vtrack.dispose(); vtrack = null; }
            if (videoSource != null) { videoSource.dispose(); videoSource = null; }
            if (surfaceHelper != null) { surfaceHelper.dispose(); surfaceHelper = null; } } catch (Exception ignored) {}
        try { if (factory != null) { factory.dispose(); factory = null; } if (adm != null) { adm.release(); adm = null; } } catch (Exception ignored) {}
        // Clearing remoteSet means new candidates are buffered again until the next remote
        // description.
        remoteVideoTrack = null; track = null; remoteSet = false; iceState = ""; connState = "";
    }

    // Both sides called each other: the caller gives up its own offer and answers the peer's.
    public void yieldTo(JSONObject o) {
        // Only a caller that has neither received an answer nor connected can switch to answering.
        if (ended || incoming || remoteSet || connectedOnce) return;
        String sdp = o.optString("sdp");
        // An insecure offer is ignored and the own call carries on.
        if (!secureSdp(sdp)) return;
        boolean vid = o.optInt("vid") == 1;
        boolean wasVideo = video;
        stopTone(); handler.removeCallbacks(timeout); teardownPc();
        // The side becomes an accepted callee, so answer() and the incoming-side branches apply
        // from here on.
        incoming = true; accepted = true; offer = sdp; remoteSet = false; video = vid; speaker = vid;
        // The layout is rebuilt when the voice/video mode changed, or when video is needed but no
        // renderer exists.
        if (wasVideo != vid || vid && remoteV == null) buildCallUi();
        buildControls(); statusText.setText("…");
        // answer() runs once permissions for the new mode are granted.
        handler.postDelayed(timeout, 30000); needMedia(this::answer);
    }

    @Override public void onPictureInPictureModeChanged(boolean pip, Configuration cfg) {
        super.onPictureInPictureModeChanged(pip, cfg); inPip = pip; applyPip(); }
    @Override public void onBackPressed() {
        // Back minimizes a connected call; otherwise it ends the call.
        if (connectedOnce && !ended) { if (pipOk()) enterPip(); else moveTaskToBack(true); }
        else end(true);
    }
    @Override public void onUserLeaveHint() { super.onUserLeaveHint(); enterPip(); }
    public boolean pipOk() { return getPackageManager().hasSystemFeature(
        PackageManager.FEATURE_PICTURE_IN_PICTURE); }
    public PictureInPictureParams pipParams() {
        // Portrait 9:16 window.
        Rational ar = new Rational(9, 16);
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder().setAspectRatio(ar);
        try {
            java.util.ArrayList<RemoteAction> acts = new java.util.ArrayList<>();
            // Request code 46 with FLAG_UPDATE_CURRENT reuses a single hang-up broadcast to
            // CallActionReceiver.
            PendingIntent hang = PendingIntent.getBroadcast(this, 46, new Intent(this, CallActionReceiver.class)
                .setAction("com.prirorio.app.CALL_HANGUP"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            String label = getString(R.string.call_hangup);
            acts.add(new RemoteAction(Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel), label, label, hang));
            b.setActions(acts);
        } catch (Exception ignored) {}
        // From API 31, leaving the app auto-enters PIP only for a connected, live call.
        if (Build.VERSION.SDK_INT >= 31) { b.setAutoEnterEnabled(connectedOnce && !ended); b.setSeamlessResizeEnabled(true); }
        return b.build();
    }
    /**
     * No PIP while ringing or after the call ended; if entering fails the task is sent to the
     * back.
     */
    public void enterPip() { if (!pipOk() || ended || inPip || (incoming && !accepted)) return;
        try { enterPictureInPictureMode(pipParams()); } catch (Exception ignored) { moveTaskToBack(true); } }
    /**
     * Refreshes the params so auto-enter follows connectedOnce; called at creation and on the
     * first connection.
     */
    public void updatePip() { if (pipOk() && !ended) try { setPictureInPictureParams(pipParams()); } catch (Exception ignored) {} }
    // In PIP: hide controls, debug line, minimize button and preview; shrink avatar and texts.
    public void applyPip() { try {
        int ce = inPip ? View.GONE : View.VISIBLE;
        if (controls != null) controls.setVisibility(ce);
        if (debugText != null) debugText.setVisibility(ce);
        if (minBtn != null) minBtn.setVisibility(ce);
        // In PIP the preview is removed; otherwise it follows camOn.
        if (localV != null) localV.setVisibility(inPip ? View.GONE : (camOn ? View.VISIBLE : View.INVISIBLE));
        if (pipAvatar != null) { android.view.ViewGroup.LayoutParams lp = pipAvatar.getLayoutParams();
            // Avatar is 52 dp in PIP and 140 dp otherwise; name and status shrink to 13 and 11 sp.
            lp.height = lp.width = UI.dp(this, inPip ? 52 : 140); pipAvatar.setLayoutParams(lp); }
        if (pipName != null) pipName.setTextSize(inPip ? 13 : (video ? 22 : 30));
        if (statusText != null) statusText.setTextSize(inPip ? 11 : (video ? 16 : 18));
        // keep the screen on, except for an audio call in PIP
        if (inPip && !video) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // inPip is one of the inputs of the proximity lock.
        updProx();
    } catch (Exception ignored) {} }

    // Proximity screen-off while a connected call is on the earpiece and not in PIP.
    public void updProx() {
        try {
            // Example: connected on the earpiece outside PIP takes the lock; switching to the
            // speaker releases it.
            boolean want = connectedOnce && !speaker && !ended && !inPip;
            if (!want) { if (prox != null && prox.isHeld()) prox.release(); }
            else {
            if (prox == null) { PowerManager pmm = (PowerManager) getSystemService(POWER_SERVICE);
                // If the device lacks the proximity level, prox stays null and no screen-off
                // happens.
                if (pmm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) prox = pmm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "lockq:call"); }
            // Acquired again only when not held.
            if (prox != null && !prox.isHeld()) prox.acquire(14_400_000L); // 4 h cap
            }
        } catch (Exception ignored) {}
    }

    public void recoverNow() { if (ended || pc == null || !connectedOnce) return;
        PeerConnection.IceConnectionState st = pc.iceConnectionState();
        // A healthy connection is left alone unless the network just changed.
        if ((st == PeerConnection.IceConnectionState.CONNECTED || st == PeerConnection.IceConnectionState.COMPLETED) && !netJustChanged) return;
        netJustChanged = false;
        // Only the caller creates restart offers, so the callee sends c_rq to ask for one.
        if (incoming) Net.post(peer, J("t", "c_rq")); else restartIce(); } // the callee asks the caller to restart
    public void restartIce() {
        // Needs a remote description, since the restart offer renegotiates an existing session.
        // CallPeerObserver resets restarts once ICE connects again, so at most 6 restarts run in a
        // row.
        if (ended || pc == null || incoming || !remoteSet || restarts >= 6) return; restarts++;
        // IceRestart makes the offer carry new ICE credentials.
        MediaConstraints mc = new MediaConstraints(); mc.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        pc.createOffer(new SdpA() { public void onCreateSuccess(SessionDescription s) {
            s = tuned(s); pc.setLocalDescription(new SdpA(), s);
            // c_re without vid makes the peer re-answer without adding its camera.
            Net.post(peer, J("t", "c_re", "sdp", s.description)); } }, mc); }

    /**
     * Non-numbers give -1, e.g. the string "5" returns -1.
     */
    public static long num(Object o) { return o instanceof Number ? ((Number) o).longValue() : -1; }

    /**
     * Applies the Opus tuning, then the H.264 ordering; if either throws, the original description
     * is returned.
     */
    public static SessionDescription tuned(SessionDescription s) { try { return new SessionDescription(s.type, preferVideo(tune(s.description))); } catch (Exception e) { return s; } }

    /**
     * Requires a DTLS SHA-256 fingerprint and rejects SDP that also offers SDES keys; null is
     * rejected.
     */
    public static boolean secureSdp(String sdp) { return sdp != null && sdp.contains("a=fingerprint:sha-256")
        && !sdp.contains("a=crypto:"); }

    // Pins the Opus fmtp line: in-band FEC, no DTX, mono, 48 kbps average.
    public static String tune(String sdp) {
        try {
            String[] lines = sdp.split("\r\n");
            String pt = null;
            for (String l : lines) {
                // The payload type sits between "a=rtpmap:" (9 characters) and the first space:
                // "a=rtpmap:111 opus/48000/2" gives "111".
                if (l.startsWith("a=rtpmap:") && l.toLowerCase(Locale.ROOT).contains("opus/48000")) {
                    pt = l.substring(9, l.indexOf(' ')); break;
                }
            }
            // SDP without Opus is returned unchanged.
            if (pt == null) return sdp;
            String pref = "a=fmtp:" + pt + " ";
            String body = "minptime=10;useinbandfec=1;usedtx=0;stereo=0;sprop-stereo=0;"
                + "maxaveragebitrate=48000;maxplaybackrate=48000;cbr=0";
            String target = pref + body;
            // An existing fmtp line for that type is replaced; without one, the line is inserted
            // right after the rtpmap line.
            boolean hadFmtp = sdp.contains(pref);
            StringBuilder sb = new StringBuilder();
            // Every output line, the last included, ends with CRLF.
            for (String l : sdp.split("\r\n")) {
                if (l.startsWith(pref)) sb.append(target).append("\r\n");
                else {
                    sb.append(l).append("\r\n");
                    if (!hadFmtp && l.startsWith("a=rtpmap:" + pt + " ")) sb.append(target).append("\r\n");
                }
            }
            return sb.toString();
        } catch (Exception e) { return sdp; }
    }

    // With PREF_H264, reorders the video m-line: H264 with packetization-mode=1 first
    // (High profile, profile-level-id=64…, before the others), then the remaining payload types.
    public static String preferVideo(String sdp) {
        if (!PREF_H264) return sdp;
        try {
            String[] lines = sdp.split("\r\n");
            HashMap<String, String> codec = new HashMap<>(), fmtp = new HashMap<>();
            boolean inVideo = false;
            for (String l : lines) {
                // Each m= line starts a section; only lines in video sections are collected.
                if (l.startsWith("m=")) inVideo = l.startsWith("m=video");
                if (!inVideo) continue;
                if (l.startsWith("a=rtpmap:")) { int sp = l.indexOf(' ');
                    // Maps payload type to upper-case codec name: "a=rtpmap:102 H264/90000" gives
                    // "102" to "H264".
                    if (sp > 9) codec.put(l.substring(9, sp), l.substring(sp + 1).split("/")[0].toUpperCase(Locale.ROOT)); }
                else if (l.startsWith("a=fmtp:")) { int sp = l.indexOf(' ');
                    // Maps payload type to its lower-cased fmtp parameters.
                    if (sp > 7) fmtp.put(l.substring(7, sp), l.substring(sp + 1).toLowerCase(Locale.ROOT)); }
            }
            StringBuilder sb = new StringBuilder();
            for (String l : lines) {
                if (l.startsWith("m=video ")) {
                    String[] parts = l.split(" ");
                    // The m-line needs at least two payload types; they begin at token 3, after
                    // media, port and protocol.
                    if (parts.length > 4) {
                        ArrayList<String> high = new ArrayList<>(), h264 = new ArrayList<>(), rest = new ArrayList<>();
                        for (int i = 3; i < parts.length; i++) {
                            String pt = parts[i];
                            String params = fmtp.get(pt) == null ? "" : fmtp.get(pt);
                            if ("H264".equals(codec.get(pt)) && params.contains("packetization-mode=1")) {
                                // Example: "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102 108", with 102
                                // H264 at profile 42e01f and 108 H264 at 640c1f, both mode 1,
                                // becomes "... 108 102 96 97".
                                if (params.contains("profile-level-id=64")) high.add(pt); else h264.add(pt);
                            } else rest.add(pt);
                        }
                        // Without any qualifying H264 type the line is copied unchanged.
                        if (!high.isEmpty() || !h264.isEmpty()) {
                            high.addAll(h264); high.addAll(rest);
                            sb.append(parts[0]).append(' ').append(parts[1]).append(' ').append(parts[2]);
                            for (String pt : high) sb.append(' ').append(pt);
                            sb.append("\r\n");
                            continue;
                        }
                    }
                }
                sb.append(l).append("\r\n");
            }
            return sb.toString();
        } catch (Exception e) { return sdp; }
    }

    /**
     * The same filter decides which candidates are kept, both from the pending queue and from live
     * c_ice messages.
     */
    public static boolean lanIce(JSONObject o) { return Net.lanCandidate(o.optString("sdp")); }

    public void reAnswer(String sdp, boolean withCamera) {
        // The renegotiation is dropped when no peer connection exists or the call has ended.
        if (pc == null || ended) return;
        // CallReOfferSet: with the camera, it is added and audio routed before the answer;
        // senders are tuned once c_reans is sent.
        pc.setRemoteDescription(new CallReOfferSet(this, withCamera), new SessionDescription(SessionDescription.Type.OFFER, sdp)); }

    @Override public boolean canRecreate() { return false; }
    @Override public boolean needsLock() { return false; }

    // ── signaling (main thread) ────────────────────────────────────────────

    public void signal(JSONObject o) {
        // Messages after the end are ignored.
        if (ended) return;
        String t = o.optString("t");
        // Any answer or re-offer without secure SDP ends the call.
        if ((t.equals("c_answer") || t.equals("c_re") || t.equals("c_reans")) && !secureSdp(o.optString("sdp"))) { end(true); return; }
        // While ringing, a new offer replaces the stored one; an insecure one is silently ignored.
        // A c_offer in any other state does nothing here.
        if (t.equals("c_offer") && incoming && !accepted) { if (!secureSdp(o.optString("sdp"))) return; offer = o.optString("sdp");
            // the caller switched to video before this side accepted → show the video layout.
            if (o.optInt("vid") == 1 && !video) { video = true; speaker = true; buildCallUi(); buildControls(); statusText.setText(R.string.incoming_video); }
        }
        else if (t.equals("c_answer") && !remoteSet && pc != null) { stopTone(); statusText.setText("…");
            pc.setRemoteDescription(new CallAnswerSet(this),
                new SessionDescription(SessionDescription.Type.ANSWER, o.optString("sdp"))); }
        else if (t.equals("c_ice")) {
            // Candidates that fail lanIce are dropped.
            if (!lanIce(o)) return;
            IceCandidate c = ice(o);
            // Buffered until a remote description exists; drain() adds them then.
            if (remoteSet && pc != null) pc.addIceCandidate(c); else buf.add(c); }
        else if (t.equals("c_re") && pc != null) {
            // A video re-offer on an audio call: switch to video once camera permission is granted.
            String sdpOf = o.optString("sdp");
            // The switch to video waits for the camera permission; on denial
            // onRequestPermissionsResult ends the call, since the continuation is not the upgrade
            // runnable.
            if (o.optInt("vid") == 1 && !video) { video = true; speaker = true;
                needMedia(() -> answerWithOffer(sdpOf));
            } else reAnswer(sdpOf, false);
        }
        else if (t.equals("c_reans") && pc != null) {
            pc.setRemoteDescription(new CallReAnswerSet(this),
                new SessionDescription(SessionDescription.Type.ANSWER, o.optString("sdp"))); }
        else if (t.equals("c_rq") && pc != null && !incoming) restartIce();
        else if (t.equals("c_bye")) end(false);
    }

    // JSON object from alternating key/value arguments.
    public static JSONObject J(Object... kv) { JSONObject o = new JSONObject();
        // Keys and values alternate: J("t", "c_bye") gives {"t":"c_bye"}. An odd count or a
        // non-String key throws inside the try and the pairs added so far are returned.
        try { for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); } catch (Exception ignored) {} return o; }

    public static IceCandidate ice(JSONObject o) {
        // Candidate fields are read from mid, idx and sdp; missing fields read as empty strings or
        // 0.
        return new IceCandidate(o.optString("mid"), o.optInt("idx"), o.optString("sdp")); }

    /**
     * Must run after the remote description is set; the list is cleared so candidates are added
     * once.
     */
    public void drain() { if (pc == null) return; for (IceCandidate c : buf) pc.addIceCandidate(c); buf.clear(); }
}
