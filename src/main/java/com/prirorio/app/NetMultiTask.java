/*
 * Holds two objects and a kind so that one of fourteen calls can run later as a Runnable. The
 * calls span Net, call handling, chat, LAN mesh links, stories, page export and Wi-Fi Direct
 * discovery. Each case casts first and second to the types its call needs. The receiver is
 * sometimes first and sometimes second, so which constructor argument fills each field matters.
 * The activity constructor stores the activity in second and the name in first.
 */
package com.prirorio.app;

import android.app.Activity;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

public final class NetMultiTask implements Runnable {
    public final int kind;
    public final Object second;
    public final Object first;

    public NetMultiTask(Activity activity, String name, int kind) {
        this.kind = kind;
        this.second = activity;
        this.first = name;
    }

    public NetMultiTask(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    public void run() {
        switch (kind) {
            case 0:
                Net.postAll((String) first, (Collection) second);
                break;
            case 1:
                ((CallPeerObserver) first).handleIceConnectionChange((PeerConnection.IceConnectionState) second);
                break;
            case 2:
                ((CallPeerObserver) first).attachRemoteVideo((VideoTrack) second);
                break;
            case 3:
                ((ChatActivity) first).preparePhotos((List) second);
                break;
            case 4:
                ((ChatActivity) first).openPhotos((ArrayList) second);
                break;
            case 5:
                // This matches the activity constructor: the activity is read from second and the
                // string from first.
                DevSec.ask((Activity) second, (String) first);
                break;
            case 6:
                LanMesh.dialNow((String) first, (String) second);
                break;
            case 7:
                // The third argument to LanMesh.link is always false from this task.
                LanMesh.link((String) first, (Socket) second, false);
                break;
            case 8:
                ((MainActivity) second).openStoryEditor((String) first);
                break;
            case 9:
                ((MainActivity) first).prepStory((Uri) second);
                break;
            case 10:
                ((ManageActivity) first).showShare((JSONObject) second);
                break;
            case 11:
                ((PageActivity) second).runExport((String) first);
                break;
            case 12:
                ((PageActivity) first).startExportSave((byte[]) second);
                break;
            // Any kind outside 0 to 12 starts WifiDirect.discoverLoop with the manager in first
            // and the channel in second.
            default:
                WifiDirect.discoverLoop((WifiP2pManager) first, (WifiP2pManager.Channel) second);
                break;
        }
    }
}
