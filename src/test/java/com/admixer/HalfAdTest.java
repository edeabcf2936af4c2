/*
 * Tests HalfAd against a HalfAdView whose startLoad only records its argument, so no ad is ever
 * fetched. The view's loads and the listener's callbacks both write to one shared events list, and
 * each test compares the whole list in order. The static HalfAd.currentHalfAd is reset before each
 * test because it outlives any one instance.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class HalfAdTest {
    private final List<String> events = new ArrayList<>();

    /** A HalfAdView that notes each load it is asked for. */
    private HalfAd halfAd() {
        HalfAd ad = new HalfAd(null);
        // adView is replaced right away, so every load the HalfAd asks for reaches this recording
        // view.
        ad.adView = new HalfAdView(null) {
            @Override
            public void startLoad(boolean preload) {
                events.add("load " + preload);
            }
        };
        return ad;
    }

    /** A listener that notes each event and the ad it was handed. */
    private HalfAdListener listener(final HalfAd expected) {
        return new HalfAdListener() {
            private void note(String event, HalfAd ad) {
                // An ad other than the expected HalfAd is marked " other", so the log shows which
                // ad each callback was handed.
                events.add(event + (ad == expected ? "" : " other"));
            }

            @Override
            public void onHalfAdReceived(String adapterName, HalfAd ad) {
                note("received " + adapterName, ad);
            }

            @Override
            public void onHalfAdFailedToReceive(int code, String message, HalfAd ad) {
                note("failed " + code + " " + message, ad);
            }

            @Override
            public void onHalfAdShown(String adapterName, HalfAd ad) {
                note("shown " + adapterName, ad);
            }

            @Override
            public void onHalfAdClosed(HalfAd ad) {
                note("closed", ad);
            }

            @Override
            public void onLeftClicked(String adapterName, HalfAd ad) {
                note("left " + adapterName, ad);
            }

            @Override
            public void onRightClicked(String adapterName, HalfAd ad) {
                note("right " + adapterName, ad);
            }
        };
    }

    @Before
    public void setUp() {
        HalfAd.currentHalfAd = null;
    }

    @Test
    public void startAndLoadLoadTheViewAndBecomeCurrent() {
        HalfAd first = halfAd();
        first.startHalfAd();
        assertSame(first, HalfAd.currentHalfAd);

        HalfAd second = halfAd();
        second.loadHalfAd();
        assertSame(second, HalfAd.currentHalfAd);
        // Start asks for a load with preload false and load with preload true, and each call makes
        // its own ad current.
        assertEquals("[load false, load true]", events.toString());

        // Clearing an ad that is no longer current leaves the current one in place, while stopping
        // the current one empties it.
        first.clear();
        assertSame(second, HalfAd.currentHalfAd);
        second.stopHalfAd();
        assertNull(HalfAd.currentHalfAd);
    }

    @Test
    public void eventsReachTheListenerAndFailureOrCloseClears() {
        HalfAd ad = halfAd();
        HalfAd fromView = halfAd();
        ad.setHalfAdListener(listener(ad));
        ad.startHalfAd();

        // These events arrive with another ad, yet the expected log has no " other" mark on them,
        // so HalfAd hands the listener itself instead.
        ad.onHalfAdReceived("a", fromView);
        ad.onHalfAdShown("a", fromView);
        ad.onLeftClicked("a", fromView);
        ad.onRightClicked("a", fromView);
        ad.onHalfAdClosed(ad);
        // After the close, this shown event adds no entry to the expected log, and the ad is no
        // longer current.
        ad.onHalfAdShown("b", ad);
        assertNull(HalfAd.currentHalfAd);

        // The listener is set again for the second round, since no event reached it after the
        // close.
        ad.setHalfAdListener(listener(ad));
        ad.loadHalfAd();
        // The failure is logged with " other", so it passes the view's ad on unchanged, and the
        // close after it adds no entry.
        ad.onHalfAdFailedToReceive(3, "no fill", fromView);
        ad.onHalfAdClosed(ad);
        assertNull(HalfAd.currentHalfAd);
        assertEquals("[load false, received a, shown a, left a, right a, closed, load true, failed 3 no fill other]",
                events.toString());
    }
}
