// Stands in for the host's framework: the chip platform, from the board platform property.
package android.telephony;

import android.os.SystemProperties;

public class OplusTelephonyManager {
    /** 1 for Qualcomm, 2 for MediaTek, 0 when unknown. */
    public static int getProductPlatform() {
        String platform = SystemProperties.get("ro.board.platform", "");
        if (platform.startsWith("mt")) {
            return 2;
        } else if (platform.startsWith("msm") || platform.startsWith("sdm")
                || platform.startsWith("sm") || platform.startsWith("qcom")) {
            return 1;
        }
        return 0;
    }

    public static boolean isQcomPlatform() {
        return getProductPlatform() == 1;
    }

    public static boolean isMTKPlatform() {
        return getProductPlatform() == 2;
    }
}
