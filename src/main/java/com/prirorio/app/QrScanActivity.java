/*
 * Runs a full-screen camera scanner that takes the first decoded barcode and returns its text as
 * the "qr" extra with RESULT_OK, then finishes. The camera permission is requested during creation
 * if it is missing. Scanning resumes when the permission is granted or is already held, and the
 * activity finishes if it is denied.
 */
package com.prirorio.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class QrScanActivity extends BaseAct {
    /**
     * done makes sure only one result is set, even if the callback fires again before finish takes
     * effect.
     */
    DecoratedBarcodeView bv; boolean done;
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        bv = new DecoratedBarcodeView(this);
        bv.setStatusText("");
        setContentView(bv);
        bv.decodeSingle(new BarcodeCallback() {
            @Override public void barcodeResult(BarcodeResult r) {
                if (done || r == null || r.getText() == null) return;
                done = true;
                setResult(RESULT_OK, new Intent().putExtra("qr", r.getText()));
                finish();
            }
        });
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
    }
    @Override public void onRequestPermissionsResult(int c, String[] p, int[] r) {
        super.onRequestPermissionsResult(c, p, r);
        // An empty result array, as from an interrupted request, counts as a denial and closes the
        // screen.
        if (r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED) bv.resume(); else finish();
    }
    /**
     * Resuming only with permission keeps the camera off while the first request is still pending.
     */
    @Override public void onResume() { super.onResume(); if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) bv.resume(); }
    @Override public void onPause() { if (bv != null) bv.pause(); super.onPause(); }
}
