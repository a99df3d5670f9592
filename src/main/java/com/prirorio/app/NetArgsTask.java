/*
 * Wraps up to two object arguments, a string and an integer kind so that one of eight calls can
 * run later as a Runnable. The constructors differ only in parameter order and static types, and
 * each fills the same fields. run() switches on kind and casts first and second to the types the
 * chosen call expects. Any kind without a case, negative ones included, runs the PageActivity
 * import.
 */
package com.prirorio.app;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public final class NetArgsTask implements Runnable {
    public final int kind;
    public final Object first;
    public final String name;
    public final Object second;

    public NetArgsTask(Object first, Object second, String name, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.name = name;
    }

    public NetArgsTask(Object second, String name, String first, int kind) {
        this.kind = kind;
        this.second = second;
        this.name = name;
        this.first = first;
    }

    public NetArgsTask(String name, Serializable first, Serializable second, int kind) {
        this.kind = kind;
        this.name = name;
        this.first = first;
        this.second = second;
    }

    /**
     * Fixes kind to 3, so run() hands the file, name and JSON object to ChatActivity.saveMedia.
     */
    public NetArgsTask(File file, String name, JSONObject json) {
        kind = 3;
        this.first = file;
        this.name = name;
        this.second = json;
    }

    public void run() {
        switch (kind) {
            case 0:
                Net.sendEdit(name, (String) first, (String) second);
                break;
            case 1:
                MsgMenu.popDone((Dialog) first, (MsgMenu.Cb) second, name);
                break;
            case 2:
                ((ChatActivity) second).openSend(name, (String) first);
                break;
            case 3:
                ChatActivity.saveMedia((File) first, name, (JSONObject) second);
                break;
            case 4:
                Mesh.connectTo((BluetoothAdapter) first, (BluetoothDevice) second, name);
                break;
            case 5:
                // The order here differs from field order: the byte array comes from second and
                // the string from first.
                Net.ship((byte[]) second, name, (String) first);
                break;
            case 6:
                Net.putOne(name, (byte[]) first, (LinkedBlockingQueue) second);
                break;
            default:
                ((PageActivity) first).runImport((byte[]) second, name);
                break;
        }
    }
}
