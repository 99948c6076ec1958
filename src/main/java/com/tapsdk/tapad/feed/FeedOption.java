package com.tapsdk.tapad.feed;

/**
 * Options for rendering a feed ad's express view; the express style comes with the ad.
 */
public class FeedOption {
}
