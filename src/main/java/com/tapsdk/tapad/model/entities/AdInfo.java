/*
 * Builds the SDK's view of one ad from a bid response ad plus the request's TrackBackData, copying
 * every monitor url list and header list so the result no longer depends on the bid. It is
 * Parcelable so it can be passed to dialogs through arguments. Its nested parts go through Java
 * serialization inside the parcel, while the url lists use Parcel string lists. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. Only cachedVideoUri
 * is not final and may be replaced after construction.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One ad as the SDK shows it, built from a bid response's ad. Parts the ad does not carry are
 * null, except the render styles.
 */
public class AdInfo implements Parcelable {
    public final String trackId;
    public final long mediaId;
    public final long spaceId;
    public final TrackBackData trackBackData;
    public final AdAppInfo appInfo;
    public final MaterialInfo materialInfo;
    public final LogoInfo logoInfo;
    public final InteractionInfo viewInteractionInfo;
    public final InteractionInfo btnInteractionInfo;
    public final RenderStyles renderStyles;
    /** seconds of play that earn the reward */
    public final int incentiveTime;
    public final Map<String, String> mediaExtraInfoMap;
    public final List<String> viewMonitorUrls;
    public final List<String> clickMonitorUrls;
    public final List<String> videoViewMonitorUrls;
    public final List<String> downloadStartMonitorUrls;
    /**
     * Kept private and reached through the getters; each wrapper holds the headers for the url
     * list of the same monitor.
     */
    private final HeaderListWrapper viewMonitorHeaders;
    private final HeaderListWrapper clickMonitorHeaders;
    private final HeaderListWrapper videoViewMonitorHeaders;
    private final HeaderListWrapper downloadStartMonitorHeaders;
    /** the local copy of the ad's video, "" when it has none */
    public String cachedVideoUri;

    /**
     * trackBackData must not be null, because spaceId is taken from it and not from the bid ad.
     */
    public AdInfo(BidAd ad, TrackBackData trackBackData) {
        trackId = ad.getTrackId();
        mediaId = ad.getMediaId();
        spaceId = trackBackData.spaceId;
        this.trackBackData = trackBackData;
        appInfo = ad.hasApp() ? new AdAppInfo(ad.getApp()) : null;
        materialInfo = ad.hasMaterial() ? new MaterialInfo(ad.getMaterial()) : null;
        logoInfo = ad.hasLogo() ? new LogoInfo(ad.getLogo()) : null;
        viewInteractionInfo = ad.hasViewInteraction() ? new InteractionInfo(ad.getViewInteraction()) : null;
        btnInteractionInfo = ad.hasBtnInteraction() ? new InteractionInfo(ad.getBtnInteraction()) : null;
        // Unlike the parts above, render styles are read without a has-check, so this constructor
        // never leaves renderStyles null.
        renderStyles = new RenderStyles(ad.getRenderStyles());
        incentiveTime = ad.getIncentiveTime();
        // Copied into a HashMap, which writeToParcel and the Parcel constructor rely on when they
        // serialize the map and cast it back.
        mediaExtraInfoMap = new HashMap<>(ad.getMediaExtraMap());
        viewMonitorUrls = new ArrayList<>(ad.getViewMonitor().getUrlsList());
        clickMonitorUrls = new ArrayList<>(ad.getClickMonitor().getUrlsList());
        videoViewMonitorUrls = new ArrayList<>(ad.getVideoViewMonitor().getUrlsList());
        downloadStartMonitorUrls = new ArrayList<>(ad.getDownloadStartMonitor().getUrlsList());
        viewMonitorHeaders = new HeaderListWrapper(ad.getViewMonitor().getHeadersList());
        clickMonitorHeaders = new HeaderListWrapper(ad.getClickMonitor().getHeadersList());
        videoViewMonitorHeaders = new HeaderListWrapper(ad.getVideoViewMonitor().getHeadersList());
        downloadStartMonitorHeaders = new HeaderListWrapper(ad.getDownloadStartMonitor().getHeadersList());
        // Starts empty because no local video is known when the ad is first built.
        cachedVideoUri = "";
    }

    @SuppressWarnings("unchecked")
    protected AdInfo(Parcel in) {
        trackId = in.readString();
        mediaId = in.readLong();
        spaceId = in.readLong();
        // A part that was null when written, such as the app info of an ad without one, comes back
        // as null.
        trackBackData = (TrackBackData) in.readSerializable();
        appInfo = (AdAppInfo) in.readSerializable();
        materialInfo = (MaterialInfo) in.readSerializable();
        logoInfo = (LogoInfo) in.readSerializable();
        viewInteractionInfo = (InteractionInfo) in.readSerializable();
        btnInteractionInfo = (InteractionInfo) in.readSerializable();
        renderStyles = (RenderStyles) in.readSerializable();
        incentiveTime = in.readInt();
        mediaExtraInfoMap = (HashMap<String, String>) in.readSerializable();
        viewMonitorUrls = in.createStringArrayList();
        clickMonitorUrls = in.createStringArrayList();
        videoViewMonitorUrls = in.createStringArrayList();
        downloadStartMonitorUrls = in.createStringArrayList();
        viewMonitorHeaders = (HeaderListWrapper) in.readSerializable();
        clickMonitorHeaders = (HeaderListWrapper) in.readSerializable();
        videoViewMonitorHeaders = (HeaderListWrapper) in.readSerializable();
        downloadStartMonitorHeaders = (HeaderListWrapper) in.readSerializable();
        cachedVideoUri = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trackId);
        dest.writeLong(mediaId);
        dest.writeLong(spaceId);
        dest.writeSerializable(trackBackData);
        dest.writeSerializable(appInfo);
        dest.writeSerializable(materialInfo);
        dest.writeSerializable(logoInfo);
        dest.writeSerializable(viewInteractionInfo);
        dest.writeSerializable(btnInteractionInfo);
        dest.writeSerializable(renderStyles);
        dest.writeInt(incentiveTime);
        // Written as a fresh HashMap so the reading side can cast it back to HashMap.
        dest.writeSerializable(new HashMap<>(mediaExtraInfoMap));
        dest.writeStringList(viewMonitorUrls);
        dest.writeStringList(clickMonitorUrls);
        dest.writeStringList(videoViewMonitorUrls);
        dest.writeStringList(downloadStartMonitorUrls);
        dest.writeSerializable(viewMonitorHeaders);
        dest.writeSerializable(clickMonitorHeaders);
        dest.writeSerializable(videoViewMonitorHeaders);
        dest.writeSerializable(downloadStartMonitorHeaders);
        dest.writeString(cachedVideoUri);
    }

    @Override
    public int describeContents() {
        // 0 means nothing in the parcel is a file descriptor.
        return 0;
    }

    /**
     * Used by Bundle.getParcelable and Parcel.readParcelable to rebuild the ad from its parcel.
     */
    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel in) {
            return new AdInfo(in);
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };

    public HeaderListWrapper getViewMonitorHeaderListWrapper() {
        return viewMonitorHeaders;
    }

    public HeaderListWrapper getClickMonitorHeaderListWrapper() {
        return clickMonitorHeaders;
    }

    public HeaderListWrapper getVideoViewMonitorHeaderListWrapper() {
        return videoViewMonitorHeaders;
    }

    public HeaderListWrapper getDownloadStartMonitorHeaderListWrapper() {
        return downloadStartMonitorHeaders;
    }

    /**
     * Delegates to the render styles that the bid constructor always creates.
     */
    public String getExpressFeedAdStyle() {
        return renderStyles.expressFeedAdStyle;
    }
}
