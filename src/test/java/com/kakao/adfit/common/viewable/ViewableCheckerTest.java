/*
 * Runs ViewableChecker on plain views inside a Robolectric activity, driving both the main looper
 * and the checker's own thread looper by hand. add() lays views out in a FrameLayout, where a
 * later child is drawn over an earlier one. start() begins a check with a 200 ms viewable time and
 * runs its first poll. The listener only counts successes and errors, so each test reads those two
 * counters.
 */
package com.kakao.adfit.common.viewable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ViewableCheckerTest {
    private Activity activity;
    private FrameLayout root;
    private final AtomicInteger successes = new AtomicInteger();
    private final AtomicInteger errors = new AtomicInteger();

    private final ViewableChecker.ViewableListener listener = new ViewableChecker.ViewableListener() {
        @Override
        public void onViewableError() {
            errors.incrementAndGet();
        }

        @Override
        public void onViewableSuccess() {
            successes.incrementAndGet();
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    /** Adds a view of the given size in px at the given left edge, with a solid background. */
    private View add(int left, int width, int height) {
        View v = new View(activity);
        v.setBackgroundColor(Color.GRAY);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        root.addView(v, params);
        // Idling the main looper lets the new view be measured and laid out before any ratio is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return v;
    }

    /** Starts a check with a 200 ms viewable time, then runs its first poll. */
    private ViewableChecker start(View v) {
        ViewableChecker checker = new ViewableChecker.Builder(v, listener).setViewableTime(200).build();
        checker.start();
        // Runs the tasks queued so far on the checker's own looper.
        shadowOf(checker.thread.getLooper()).idle();
        return checker;
    }

    @Test
    public void uncoveredViewSucceedsAfterTheViewableTime() throws InterruptedException {
        View ad = add(0, 300, 60);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int children = decor.getChildCount();
        ViewableChecker checker = start(ad);
        // Starting adds one child to the decor view, and finishing removes it again.
        assertEquals(children + 1, decor.getChildCount());

        // Lets 250 ms of real time pass, beyond the 200 ms viewable time, before the checker's
        // clock is advanced.
        Thread.sleep(250);
        ShadowLooper check = shadowOf(checker.thread.getLooper());
        // 200 / 5 ms is under the 500 ms floor, so no poll comes before 500 ms.
        check.idleFor(Duration.ofMillis(450));
        assertEquals(0, successes.get());
        check.idleFor(Duration.ofMillis(50));
        assertEquals(1, successes.get());

        // Idling the main looper runs the cleanup that drops checkView and the extra decor child.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(checker.checkView);
        assertEquals(children, decor.getChildCount());
        // The finished check quits its thread, so none lingers and no second success can come.
        checker.thread.join(2000);
        assertFalse(checker.thread.isAlive());
        assertEquals(1, successes.get());
    }

    @Test
    public void laterSiblingCoveringTheViewKeepsSuccessAway() throws InterruptedException {
        View ad = add(0, 300, 60);
        // This later sibling is 40 px high and covers the top of the 60 px view, leaving 20 / 60,
        // about a third, uncovered.
        add(0, 300, 40);
        assertTrue(ViewableChecker.getGridVisibleRatio(ad, 8) < 0.5);
        // getVisibleRatio agrees exactly with the 8-cell grid result for this view.
        assertEquals(ViewableChecker.getGridVisibleRatio(ad, 8), ViewableChecker.getVisibleRatio(ad), 0);

        ViewableChecker checker = start(ad);
        Thread.sleep(250);
        // Two seconds of polls pass, far beyond the viewable time, with the view still covered.
        shadowOf(checker.thread.getLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, successes.get());
    }

    @Test
    public void ratiosComeFromTheViewTree() {
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        // The view starts 200 px before the screen's right edge and is 400 px wide, so 200 of its
        // 400 px are on screen, giving an area ratio of 0.5. Nothing covers it, so its grid ratio
        // is 1.0.
        View half = add(screen - 200, 400, 60);
        assertEquals(0.5, ViewableChecker.getAreaRatio(half), 0.001);
        assertEquals(1.0, ViewableChecker.getGridVisibleRatio(half, 8), 0);
        assertTrue(ViewableChecker.isActivityView(half));
        // Only a view attached under an activity counts; a view built on the application context
        // does not.
        assertFalse(ViewableChecker.isActivityView(new View(RuntimeEnvironment.getApplication())));
        assertEquals(0, ViewableChecker.getAreaRatio(null), 0);

        // Half of the area shown fails the default ratio, which must be exceeded.
        assertFalse(new ViewableChecker.Builder(half, listener).build().isViewable(half));
        assertTrue(new ViewableChecker.Builder(half, listener).setAreaRatio(40).build().isViewable(half));
        // A ratio out of range becomes 0, which any shown area passes.
        assertTrue(new ViewableChecker.Builder(half, listener).setAreaRatio(150).build().isViewable(half));
        // Only 200 px of width are shown, one short of the 201 px minimum, so passing the area
        // ratio alone is not enough.
        assertFalse(new ViewableChecker.Builder(half, listener).setAreaRatio(40).setMinWidth(201).build()
                .isViewable(half));
        assertFalse(new ViewableChecker.Builder(half, listener).build().isViewable(null));
    }

    @Test
    public void startWithoutAnActivityViewReportsAnError() {
        // Without an activity the check fails at once, with one error and no thread.
        View v = new View(RuntimeEnvironment.getApplication());
        ViewableChecker checker = new ViewableChecker.Builder(v, listener).build();
        checker.start();
        assertEquals(1, errors.get());
        assertNull(checker.thread);
    }
}
