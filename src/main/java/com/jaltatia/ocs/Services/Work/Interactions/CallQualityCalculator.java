package com.jaltatia.ocs.Services.Work.Interactions;

import android.util.Log;

import com.jaltatia.ocs.Services.Device.Video.Enums.CallQuality;
import com.jaltatia.ocs.Services.Statistics.AudioDetails;
import com.jaltatia.ocs.Services.Statistics.VideoDetails;

/**
 * Utility class for calculating call quality from the call statistics
 */
class CallQualityCalculator {

    /**
     * The time between quality checks, in milliseconds.
     */
    public static final long QUALITY_MONITOR_INTERVAL_MILLISECONDS = 3000; // 3 sec
    private static double previousMOS = -1;

    /**
     * Calculates the MOS from the audio call statistics when both video and audio statistics are present,
     * and calculates the quality.
     * @param videoDetails
     * @param audioDetails
     * @return callQuality
     */
    public static CallQuality getMOSFromTheVideoCallStats(VideoDetails videoDetails, AudioDetails audioDetails) {
        // videoDetails only has to be non-null. The score uses the audio figures alone.
        if (videoDetails != null && audioDetails != null) {
            return calculateMos(audioDetails.getRoundTripTimeMillis(), audioDetails.getAverageJitterReceivedMillis(),
                    audioDetails.getAverageJitterTransmittedMillis(), audioDetails.getCurrentPacketLossRate());
        } else {
            return null;
        }
    }

    /**
     * Calculates the MOS from the audio call statistics and calculate the quality.
     * @param audioDetails
     * @return callQuality
     */
    static CallQuality getMOSFromTheAudioCallStats(AudioDetails audioDetails) {
        if (audioDetails == null) {
            return null;
        } else {
            return calculateMos(audioDetails.getRoundTripTimeMillis(), audioDetails.getAverageJitterReceivedMillis(),
                    audioDetails.getAverageJitterTransmittedMillis(), audioDetails.getCurrentPacketLossRate());
        }
    }

    /**
     * Calculates the MOS (Mean Opinion Score) based on some audio/video call statistics<br></br>
     * and then converts it to the call quality between EXCELLENT and BAD.<br></br>
     *
     * The math:<br></br><br></br>
     *
     * Effective latency: l = d + 10<br></br>
     * where d is the round trip delay + variability of the incoming jitter + variability of the outgoing jitter<br></br>
     * l is in msec<br></br><br></br>
     *
     * Effective quality: R = 93.2 - I_d - I_e<br></br><br></br>
     *
     * R-value: I_d = (l - 120) / 10 for l >= 160 msec<br></br>
     * I_d = l / 40 otherwise<br></br><br></br>
     *
     * R-value: I_e = 2.5 * r<br></br>
     * where r is the packet loss rate<br></br><br></br>
     *
     * MOS: MOS = 1 + 0.035R + R(R - 60)(100 - R) * 7 * 10^-6<br></br><br></br>
     *
     * @param delay average round trip propagation delay, in msec
     * @param jitterReceived variability of the incoming jitter, in msec
     * @param jitterTransmitted variability of the outgoing jitter, in msec
     * @param packetsLost packet loss rate
     * @return call quality for the calculated MOS
     */
    private static CallQuality calculateMos(int delay, int jitterReceived, int jitterTransmitted, int packetsLost) {
        // Example: a delay of 100 plus jitter of 20 and 20 gives l = 150, so R = 93.2 - 150/40 =
        // 89.45. A packet loss rate of 2 lowers that to 84.45, which gives a MOS of about 4.18
        // (GOOD).
        double l = delay + jitterReceived + jitterTransmitted + 10;
        double R;
        // Both formulas give R = 89.2 at l = 160, so R has no jump where the formula switches.
        if (l < 160) {
            R = 93.2 - l / 40;
        } else {
            R = 93.2 - (l - 120) / 10;
        }
        // Each whole unit of packet loss costs 2.5 of R.
        R -= packetsLost * 2.5;
        double mosFromTheVidyoCallStats = (1 + 0.035 * R + 0.000007 * R * (R - 60) * (100 - R));
        Log.i("MOS", "value = " + mosFromTheVidyoCallStats);

        return convertToCallQuality(mosFromTheVidyoCallStats);
    }

    /**
     * Converts the MOS-value to a call quality.
     * @param mosValue MOS-value from range 1 to 5
     * @return call quality
     */
    private static CallQuality convertToCallQuality(double mosValue) {
        previousMOS = mosValue;
        // Earlier branches take precedence. POOR therefore covers only (1, 2] and BAD covers (0,
        // 1]. Values at or below 0, or above 5, also map to BAD. With all inputs zero, the MOS is
        // about 4.40 (EXCELLENT).
        if (mosValue > 4.3 && mosValue <= 5) {
            return CallQuality.EXCELLENT;
        } else if (mosValue > 3.6 && mosValue <= 4.3) {
            return CallQuality.GOOD;
        } else if (mosValue > 2 && mosValue <= 3.6) {
            return CallQuality.FAIR;
        } else if (mosValue > 1 && mosValue <= 3) {
            return CallQuality.POOR;
        }else if (mosValue > 0 && mosValue <= 3) {
            return CallQuality.BAD;
        } else {
            // values outside the expected range are reported as BAD
            return CallQuality.BAD;
        }
    }


}
