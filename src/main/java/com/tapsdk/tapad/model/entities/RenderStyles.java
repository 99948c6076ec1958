/*
 * Copies the bid's render styles: the skip and install reminder style numbers and the express feed
 * style string, which AdInfo exposes through getExpressFeedAdStyle.
 */
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

public class RenderStyles implements Serializable {
    /** 0: a reward video may not be skipped before its countdown allows it */
    public final int skipStyle;
    /** 2 and 3 keep a downloaded but uninstalled app for a later install reminder */
    public final int installReminderStyle;
    public final String expressFeedAdStyle;

    public RenderStyles(BidAd.RenderStyles styles) {
        skipStyle = styles.getSkipStyle();
        installReminderStyle = styles.getInstallReminderStyle();
        expressFeedAdStyle = styles.getExpressFeedAdStyle();
    }
}
