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

/**
 * kind picks one of fourteen targets, and first and second must hold the types that branch casts
 * to, or run() throws ClassCastException.
 */
public final class NetMultiTask implements Runnable {
    public final int kind;
    public final Object second;
    public final Object first;

    /**
     * This puts the activity in second and the name in first. That fits kinds 5, 8 and 11, which
     * cast first to String and second to an activity type.
     */
    public NetMultiTask(Activity activity, String name, int kind) {
        this.kind = kind;
        this.second = activity;
        this.first = name;
    }

    /**
     * This is the general form for the remaining kinds, with first and second taken in order.
     */
    public NetMultiTask(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    public void run() {
        switch (kind) {
            case 0:
                Net.$r8$lambda$NxdGkiYk_bhyWAr00gDFdPFures((String) first, (Collection) second);
                break;
            case 1:
                CallActivity$8.$r8$lambda$Sb7a7jKtfwRRrQu0dlChFegeMvs((CallActivity$8) first, (PeerConnection.IceConnectionState) second);
                break;
            case 2:
                CallActivity$8.$r8$lambda$E9ALNATWacQ1DfR0vH0dx69f8t8((CallActivity$8) first, (VideoTrack) second);
                break;
            case 3:
                ChatActivity.$r8$lambda$95qG4BAQEOM70IX3jNoJI3yMV0s((ChatActivity) first, (List) second);
                break;
            case 4: {
                ArrayList lines = (ArrayList) second;
                ChatActivity.$r8$lambda$mHP9w5owaYnBq6BzPNBvNJydelc((ChatActivity) first, lines);
            }
            break;
            case 5:
                DevSec.$r8$lambda$uQJ70lByo23z_DgqO1w8ZomhwO0((Activity) second, (String) first);
                break;
            case 6:
                LanMesh.$r8$lambda$NJ_952dZLMojKr_qrUEG6hPk4vY((String) first, (String) second);
                break;
            case 7: {
                Socket s = (Socket) second;
                LanMesh.$r8$lambda$5eZTLfndtXGuafZxY_V9_cp__z8((String) first, s);
            }
            break;
            case 8: {
                String name = (String) first;
                MainActivity.$r8$lambda$V5w4jz7URAkxoCnRCJnl0am3wpc((MainActivity) second, name);
            }
            break;
            case 9:
                MainActivity.$r8$lambda$e6o8o385g1PF2vf9NIhPeOXW3ik((MainActivity) first, (Uri) second);
                break;
            case 10: {
                JSONObject json = (JSONObject) second;
                ManageActivity.$r8$lambda$6oYa6nHGIRuemowZT_tC7Frjb54((ManageActivity) first, json);
            }
            break;
            case 11: {
                String page = (String) first;
                PageActivity.$r8$lambda$cT2yNZy_EHzTIjVVkG6pZMvJDgc((PageActivity) second, page);
            }
            break;
            case 12:
                PageActivity.$r8$lambda$E0omd4MahZGhIVAYX6BD2u5GdEQ((PageActivity) first, (byte[]) second);
                break;
            // Kind 13 and any unknown kind land here, expecting a WifiP2pManager in first and its
            // Channel in second.
            default:
                WifiDirect.$r8$lambda$w9EEvurdsYoKVSuy8R_WQdZEcog((WifiP2pManager) first, (WifiP2pManager.Channel) second);
                break;
        }
    }
}
