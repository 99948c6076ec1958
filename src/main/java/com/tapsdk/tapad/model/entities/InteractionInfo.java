/*
 * Copies a bid interaction's type, floating layer style and url. It is serializable so it travels
 * in AdInfo's parcel, and InterstitialAdDialog passes the view interaction when it reports a
 * click.
 */
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

/**
 * What a tap on an ad's view or button does.
 */
public class InteractionInfo implements Serializable {
    /** 1 downloads the advertised app; any other type opens the url */
    public final int interactionType;
    /** 1 shows the floating layer before a download */
    public final int floatingLayerStyle;
    public final String url;

    public InteractionInfo(BidAd.Interaction interaction) {
        interactionType = interaction.getInteractionType();
        floatingLayerStyle = interaction.getFloatingLayerStyle();
        url = interaction.getUrl();
    }
}
