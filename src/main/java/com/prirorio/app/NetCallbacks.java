/*
 * Serves as one callback object for WebRTC stats, session checks, editor long-presses, text
 * changes and activity results, and forwards each callback to target after casting it. Kind picks
 * the receiver only for stats and activity results. The other three callbacks ignore kind and
 * assume one fixed target type. A caller must therefore build the instance with a target that
 * matches the interface it registers for.
 */
package com.prirorio.app;

import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public final class NetCallbacks implements RTCStatsCollectorCallback, Sessions.Auth, EditorView.TextListener, Net.Listener, ActivityResultCallback {
    public final int kind;
    public final Object target;

    public NetCallbacks(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 1 goes to CallStatsPoller. Any other kind treats target as CallQualityAdapter.
     */
    public final void onStatsDelivered(RTCStatsReport rep) {
        switch (kind) {
            case 1:
                ((CallStatsPoller) target).buildStats(rep);
                break;
            default:
                ((CallQualityAdapter) target).adjustQuality(rep);
                break;
        }
    }

    /**
     * Target must be a JSONObject array here. Net.auth's string, or any exception it declares,
     * goes straight back to the caller.
     */
    public final String check(byte[] hash, Sessions.Opened opened) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException, JSONException {
        return Net.auth((JSONObject[]) target, hash, opened);
    }

    public final void onLong(EditorView.TextItem what) {
        ((PhotoEditActivity) target).textActions(what);
    }

    public final void changed(String text) {
        ((PublicActivity) target).netChanged(text);
    }

    public final void onActivityResult(Object result) {
        // Every kind other than 5 and 6 assumes a Uri result and passes it to SettingsActivity.
        switch (kind) {
            case 5:
                ((ManageActivity) target).savePhoto((Uri) result);
                break;
            case 6:
                ((MediaSendActivity) target).edited((ActivityResult) result);
                break;
            default:
                ((SettingsActivity) target).saveAvatar((Uri) result);
                break;
        }
    }
}
