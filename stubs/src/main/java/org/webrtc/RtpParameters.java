/*
 * Stand-in for the WebRTC Android SDK (org.webrtc): sender encoding limits, kept as written.
 */
package org.webrtc;

import java.util.List;

public class RtpParameters {
    public enum DegradationPreference { BALANCED }

    public static class Encoding {
        public Integer maxBitrateBps, minBitrateBps, maxFramerate;
        public Double scaleResolutionDownBy;

        Encoding() {}
    }

    public final List<Encoding> encodings;
    // Public so that it can be set by reflection, as the app does.
    public DegradationPreference degradationPreference;

    RtpParameters(List<Encoding> encodings) { this.encodings = encodings; }
}
