/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): lists the device's cameras through
 * android.hardware.camera2 (under Robolectric: those a test added to ShadowCameraManager) and makes
 * capturers for them. The capturers open no camera; they only keep the current camera.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator {
    private final CameraManager cameras;

    public Camera2Enumerator(Context c) { cameras = (CameraManager) c.getSystemService(Context.CAMERA_SERVICE); }

    public String[] getDeviceNames() {
        try { return cameras.getCameraIdList(); } catch (Exception e) { return new String[0]; }
    }

    public boolean isFrontFacing(String name) {
        try {
            Integer f = cameras.getCameraCharacteristics(name).get(CameraCharacteristics.LENS_FACING);
            return f != null && f == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (Exception e) { return false; }
    }

    public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events) {
        return new Capturer(name);
    }

    class Capturer implements CameraVideoCapturer {
        volatile String camera;

        Capturer(String camera) { this.camera = camera; }

        @Override public void initialize(SurfaceTextureHelper helper, Context ctx, CapturerObserver observer) {}
        @Override public void startCapture(int w, int h, int f) {}
        @Override public void stopCapture() {}
        @Override public void changeCaptureFormat(int w, int h, int f) {}
        @Override public void dispose() {}
        @Override public boolean isScreencast() { return false; }

        // Moves to the next camera in the device list, as the real capturer cycles through them.
        @Override public void switchCamera(CameraSwitchHandler handler) {
            String[] names = getDeviceNames();
            for (int i = 0; i < names.length; i++)
                if (names[i].equals(camera)) { camera = names[(i + 1) % names.length]; return; }
        }
    }
}
