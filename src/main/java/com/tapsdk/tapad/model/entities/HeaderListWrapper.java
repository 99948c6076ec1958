/*
 * Copies header key-value pairs into an insertion-ordered map. A repeated key keeps its first
 * position but takes the last value: A=1, B=2, A=3 gives {A=3, B=2}.
 */
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP headers to send with one kind of monitor request, in the ad's order.
 */
public class HeaderListWrapper implements Serializable {
    public final Map<String, String> headers = new LinkedHashMap<>();

    public HeaderListWrapper(List<BidAd.Header> headerList) {
        for (BidAd.Header header : headerList) {
            headers.put(header.getKey(), header.getValue());
        }
    }
}
