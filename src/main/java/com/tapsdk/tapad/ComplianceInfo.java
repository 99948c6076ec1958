/*
 * Plain string getters. TapFeedAd.getComplianceInfo hands them out so the host can place them
 * beside the ad.
 */
package com.tapsdk.tapad;

/**
 * What an app ad must show by law: its logo, the app's name, version and developer, and the links
 * to its function description, permissions and privacy policy.
 */
public interface ComplianceInfo {
    String getAdLogIconUrl();

    String getAppName();

    String getAppVersion();

    String getDeveloperName();

    String getFunctionDescUrl();

    String getPermissionUrl();

    String getPrivacyUrl();
}
