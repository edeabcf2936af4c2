/*
 * Decides whether an ad view has been viewable, meaning enough of its area is on screen and
 * uncovered, for long enough, and reports the result to a ViewableListener. Builder sets the
 * thresholds, and start() then creates a background HandlerThread with its Handler and adds a tiny
 * CheckView to the view's root. CheckView's attach, focus, detach and screen-on callbacks post
 * MSG_ATTACHED, MSG_CHECK, MSG_RESET and MSG_FINISH to that handler, which then rechecks
 * visibility on a timer. When the view has been viewable continuously for viewableTimeMs, the
 * handler calls onViewableSuccess and finishes, which removes the CheckView and quits the thread.
 */
package com.kakao.adfit.common.viewable;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.kakao.adfit.ads.Logger;
import com.kakao.adfit.common.report.ErrorReporter;

import java.util.Arrays;

/**
 * Each instance tracks one view and runs at most one check thread. All timing state is read and
 * written from handler messages on that thread.
 */
public class ViewableChecker {
    private static final String TAG = "ViewableCheck";
    /**
     * Minimum on-screen size in pixels. The Builder defaults it to 200dp by 50dp, so at density
     * 2.0 that is 400 by 100 px.
     */
    private int minWidth;
    private int minHeight;
    private static final int MSG_ATTACHED = 0;
    private static final int MSG_CHECK = 1;
    private static final int MSG_RESET = 2;
    private static final int MSG_FINISH = 3;
    private static final int MIN_CHECK_INTERVAL_MS = 1000;
    private static final int DEFAULT_CHECK_INTERVAL_MS = 500;
    private static final double MIN_VISIBLE_RATIO = 0.5d;
    private static final int DEFAULT_MIN_WIDTH_DP = 200;
    private static final int DEFAULT_MIN_HEIGHT_DP = 50;
    private static final int GRID_DIVISIONS = 8;
    /**
     * The thread and handler stay null until start(), and sendMessage ignores messages until then.
     */
    CheckThread thread;
    Handler handler;
    private View view;
    CheckView checkView;
    /**
     * Guards checkView, because the UI thread and the check thread both create, read and clear it.
     */
    Object lock = new Object();
    private ViewableListener listener;
    /**
     * Holds the time of the first check in the current unbroken viewable run, or -1 when no run is
     * in progress. MSG_RESET, MSG_FINISH and any failed check clear it.
     */
    private long visibleStartTime = -1;
    /**
     * The required continuous viewable time. With the defaults of 1000 ms and a 500 ms interval,
     * success comes on the check at about t=1000 that follows checks at t=0 and t=500.
     */
    private int viewableTimeMs = MIN_CHECK_INTERVAL_MS;
    private double areaRatio = MIN_VISIBLE_RATIO;
    private int checkIntervalMs = DEFAULT_CHECK_INTERVAL_MS;

    private ViewableChecker() {
    }

    public interface ViewableListener {
        void onViewableError();

        void onViewableSuccess();
    }

    /**
     * Before start() the handler is null, so CheckView callbacks that fire early are dropped
     * rather than throwing.
     */
    private void sendMessage(int msg) {
        if (handler != null) {
            handler.sendEmptyMessage(msg);
        }
    }

    private boolean hasActivityContext() {
        if (view == null) {
            return false;
        }
        Context context = view.getContext();
        if (context == null) {
            return false;
        }

        // A non-Activity context returns false, so start() reports it through onViewableError.
        if (!(context instanceof Activity)) {
            return false;
        }

        return true;
    }

    /**
     * Public static form of hasActivityContext, so callers can test a view before building a
     * checker.
     */
    public static boolean isActivityView(View _view) {
        if (_view == null) {
            return false;
        }
        Context context = _view.getContext();
        if (context == null) {
            return false;
        }

        if (!(context instanceof Activity)) {
            return false;
        }

        return true;
    }

    /**
     * Runs only for an Activity-backed view. This lets detachCheckView later cast checkView's
     * context to Activity.
     */
    private void attachCheckView() {
        if (!hasActivityContext()) {
            return;
        }

        Context context = view.getContext();
        // The root view is assumed to be a ViewGroup, such as the window decor, so the probe view
        // can be added to it as a child.
        ViewGroup decor = (ViewGroup) view.getRootView();

        synchronized (lock) {
            checkView = new CheckView(context);
            // A 1x1 transparent view is enough to receive window attach, detach and focus
            // callbacks for the window that holds the tracked view.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(1, 1);
            checkView.setLayoutParams(params);
            checkView.setBackgroundColor(Color.TRANSPARENT);
            decor.addView(checkView);
        }
    }

    /**
     * Called from the check thread. The view removal is posted to the Activity's UI thread,
     * because views may only be changed there. The runnable sets checkView to null, so the handler
     * ignores any later messages.
     */
    private void detachCheckView() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (checkView != null) {
                        try {
                            ViewGroup parent = (ViewGroup) checkView.getParent();
                            if (parent != null) {
                                parent.removeView(checkView);
                            }
                            checkView = null;
                        } catch (Exception e) {
                            ErrorReporter.getInstance().report(e);
                        }
                    }
                }
            }
        };

        // The Activity is read under the lock but used outside it. If checkView was never attached
        // or is already cleared, nothing is posted.
        Activity activity = null;
        synchronized (lock) {
            if (checkView != null) {
                activity = (Activity) checkView.getContext();
            }
        }

        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * A background-priority HandlerThread whose Looper serves the check handler.
     */
    class CheckThread extends HandlerThread {
        public CheckThread(String name) {
            this(name, Process.THREAD_PRIORITY_BACKGROUND);
        }

        private CheckThread(String name, int priority) {
            // Appends the last three digits of the current millisecond time, so "VT" might become
            // "VT437". The digits only tell log lines from separate checkers apart.
            super(name + System.currentTimeMillis() % 1000, priority);
        }
    }

    /**
     * Probe view placed in the tracked view's window. Its lifecycle callbacks are the source of
     * the handler's messages.
     */
    class CheckView extends View {

        BroadcastReceiver screenReceiver;

        public CheckView(Context context) {
            super(context);
        }

        /**
         * Registers at most once per CheckView. When the screen turns on while this probe is
         * shown, a check starts at once instead of waiting for the next focus change.
         */
        private void registerScreenReceiver() {
            if (screenReceiver == null) {
                screenReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        switch (action) {
                            case Intent.ACTION_SCREEN_ON:

                                if (isShown()) {
                                    sendMessage(MSG_CHECK);
                                }
                        }
                    }
                };

                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                getContext().registerReceiver(screenReceiver, filter);
            }
        }

        private void unregisterScreenReceiver() {
            Context context = getContext();
            if (context == null) {
                return;
            }

            if (screenReceiver != null) {
                try {
                    getContext().unregisterReceiver(screenReceiver);
                } catch (Exception e) {
                    Logger.debug(TAG, "unregisterReceiver Exception");
                }
            }
            screenReceiver = null;
        }

        /**
         * Losing window focus, for example when a dialog or another activity comes to the front,
         * resets the viewable run. Regaining focus starts checking again.
         */
        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            Logger.debug(TAG, "onWindowFocusChanged = " + hasWindowFocus);
            if (hasWindowFocus) {
                sendMessage(MSG_CHECK);
            } else {
                sendMessage(MSG_RESET);
            }
        }

        /**
         * Attaching to the window is what starts the first check, so no checks run until
         * attachCheckView's addView has taken effect.
         */
        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();

            Logger.debug(TAG, "onAttachedToWindow");

            registerScreenReceiver();
            sendMessage(MSG_ATTACHED);
        }

        /**
         * The receiver is unregistered before MSG_FINISH is sent, so no screen-on check can be
         * queued during teardown.
         */
        @Override
        public void onDetachedFromWindow() {
            Logger.debug(TAG, "onDetachedFromWindow");

            unregisterScreenReceiver();
            sendMessage(MSG_FINISH);
            super.onDetachedFromWindow();
        }
    }

    /**
     * Not being Activity-backed is the only failure reported through onViewableError. Calling
     * start() again while thread is set does nothing.
     */
    public void start() {

        Logger.debug(TAG, "ViewableCheck start");

        if (!hasActivityContext()) {

            Logger.e("Incorrect View or Context");

            if (listener != null) {
                listener.onViewableError();
            }
            return;
        }

        // The handler is created before attachCheckView, so the MSG_ATTACHED sent from
        // onAttachedToWindow finds a handler ready to receive it.
        if (thread == null) {
            thread = new CheckThread("VT");
            thread.start();
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Logger.debug(TAG, thread.getName() + " Message received = " + msg.what);

                    // Before attach and after detach, checkView is null, so every message is
                    // ignored.
                    if (checkView == null) {
                        return;
                    }

                    switch (msg.what) {

                        // Skips the immediate check if one is already queued, so repeated attach
                        // callbacks do not start overlapping check chains.
                        case MSG_ATTACHED:
                            if (!hasMessages(MSG_CHECK)) {
                                sendEmptyMessageDelayed(MSG_CHECK, 0);
                            }
                            break;
                        // Removing queued checks first keeps only one timer chain alive, however
                        // many sources send MSG_CHECK.
                        case MSG_CHECK:
                            removeMessages(MSG_CHECK);

                            Context context = view.getContext();
                            // With the screen off, MSG_RESET clears the run, and no recheck is
                            // scheduled. The screen-on receiver restarts checking later.
                            if (!DeviceState.isScreenOn(context)) {
                                handler.sendEmptyMessage(MSG_RESET);
                                return;
                            }

                            boolean isKeyguardLocked = DeviceState.isKeyguardLocked(context);

                            //  Activity(context) 라면
                            // FLAG_SHOW_WHEN_LOCKED 가 설정되어 있으면 잠금화면 상태가 아닌 것으로 판단.
                            if (context instanceof Activity) {

                                WindowManager.LayoutParams params = ((Activity) context).getWindow().getAttributes();
                                if (params != null && (params.flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0) {
                                    isKeyguardLocked = false;
                                }
                            }

                            // Locked or hidden states back off to five times the interval, at
                            // least 1000 ms. With the 500 ms default that is 2500 ms. The viewable
                            // run is not cleared on this path.
                            if (isKeyguardLocked || !view.isShown()) {

                                int interval = checkIntervalMs * 5;
                                if (interval < MIN_CHECK_INTERVAL_MS) {
                                    interval = MIN_CHECK_INTERVAL_MS;
                                }

                                handler.sendEmptyMessageDelayed(MSG_CHECK, interval);
                                return;
                            } else if (isViewableDuration()) {
                                if (listener != null) {
                                    listener.onViewableSuccess();
                                }
                                finish();
                                return;
                            }

                            // While the view is not yet viewable long enough, it is polled at
                            // checkIntervalMs.
                            handler.sendEmptyMessageDelayed(MSG_CHECK, checkIntervalMs);
                            break;
                        // Cancels pending checks and clears the run, so the timing starts from
                        // zero when checking resumes.
                        case MSG_RESET:
                            removeMessages(MSG_CHECK);
                            visibleStartTime = -1;
                            break;
                        case MSG_FINISH:
                            detachCheckView();
                            // All pending checks are dropped so no success can be reported after
                            // finish, and the check thread ends.
                            removeCallbacksAndMessages(null);
                            visibleStartTime = -1;
                            thread.quit();
                            break;
                    }
                }
            };

            attachCheckView();
        }
    }

    /**
     * Can be called from any thread. It only queues MSG_FINISH, so the teardown happens on the
     * check thread.
     */
    public void finish() {
        Logger.debug(TAG, "send finish message");
        sendMessage(MSG_FINISH);
    }

    /**
     * Returns true only once the view has passed isViewable on checks spanning at least
     * viewableTimeMs. Any failed check, or any exception, which is reported and then treated as
     * false, restarts the count.
     */
    private boolean isViewableDuration() {

        boolean isDurationOK = false;
        try {
            if (isViewable(view)) {
                long nowTime = System.currentTimeMillis();
                // The first viewable check only records the start time. Because nowTime minus
                // visibleStartTime is then 0, a single check cannot succeed unless viewableTimeMs
                // is 0 or less.
                if (visibleStartTime < 0) {
                    visibleStartTime = nowTime;
                }
                if (nowTime - visibleStartTime >= viewableTimeMs) {
                    isDurationOK = true;
                    Logger.debug(TAG, "Viewability OK" + " : " + thread.getName());
                }
            } else {
                visibleStartTime = -1;
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }

        return isDurationOK;
    }

    /**
     * Applies three gates: the view is shown, its on-screen clipped area passes areaRatio and the
     * minimum size, and at least half of its grid cells are not covered by views drawn above it.
     */
    public boolean isViewable(View beCheckView) {

        double ratio = -1;

        if (beCheckView == null || !beCheckView.isShown()) {
            Logger.debug(TAG, "isVisibility NOK : " + (beCheckView != null && beCheckView.isShown()) + " ratio =" + ratio);
            return false;
        }

        int screenWidth = ScreenSize.getWidth(beCheckView.getContext());
        int screenHeight = ScreenSize.getHeight(beCheckView.getContext());

        Rect r = new Rect();
        beCheckView.getGlobalVisibleRect(r);

        // 전체가 스크린밖이면 false
        if (r.right <= 0) {
            Logger.debug(TAG, "r.right <= 0");
            return false;
        }

        if (r.left > screenWidth) {
            Logger.debug(TAG, "r.left  > screenWidth");
            return false;
        }

        // A visible rect taller than the screen is rejected outright, rather than being clipped
        // like the width.
        if (r.height() > screenHeight) {
            Logger.debug(TAG, "r.height() > screenHeight");
            return false;
        }

        if (r.bottom <= 0) {
            Logger.debug(TAG, "r.bottom <= 0");
            return false;
        }

        // width  계산
        int width = r.width();
        // Clips the visible rect to the screen's right and bottom edges. For example, left=900 and
        // right=1300 on a 1080 px screen gives a width of 180.
        if (r.right > screenWidth) {
            width = screenWidth - r.left;
        }

        int height = r.height();
        if (r.bottom > screenHeight) {
            height = screenHeight - r.top;
        }

        int viewWidth = beCheckView.getWidth();
        int viewHeight = beCheckView.getHeight();

        // Divides the clipped area by the view's full laid-out area. A 180x100 visible part of a
        // 400x100 view gives 0.45, which fails the default 0.5. A zero-size view gives -1 and
        // always fails.
        ratio = (viewWidth > 0 && viewHeight > 0) ? ((double) (width * height) / (viewWidth * viewHeight)) : -1d;

        // The check against areaRatio is strict, so a ratio exactly equal to areaRatio fails. The
        // grid overlap check runs only after these cheap gates pass.
        if (ratio > areaRatio && height >= minHeight && width >= minWidth) {

            Logger.debug(TAG, "isVisibility OK, ratio = " + ratio);
            long start = System.currentTimeMillis();

            double intersect = getGridVisibleRatio(beCheckView, GRID_DIVISIONS);
            Logger.debug(TAG, "check intersect area =" + intersect + ", " + (System.currentTimeMillis() - start));

            // Passes when the uncovered fraction is at least 0.5, whatever areaRatio is set to.
            return !(intersect < MIN_VISIBLE_RATIO);
        }

        Logger.debug(TAG, "isVisibility NOK : " + beCheckView.isShown() + " ratio =" + ratio);

        return false;
    }

    private boolean isRectOnScreen(Rect r) {
        boolean result = true;

        if (result && r != null && view != null) {
            Context c = view.getContext();

            if (r.right <= 0 ) {
                result = false;
            } else if (r.bottom <= 0) {
                result = false;
            }

            if (result) {
                int w = ScreenSize.getWidth(c);
                if (r.left >= w) {
                    result = false;
                }
            }
            if (result) {
                int h = ScreenSize.getHeight(c);
                if (r.top >= h) {
                    result = false;
                }
            }
        }

        return result;
    }

    public static double getVisibleRatio(View v) {
        return getGridVisibleRatio(v, GRID_DIVISIONS);
    }

    /**
     * Returns the fraction of v's visible rect that is not covered by later-drawn siblings of v or
     * of any of its ancestors. It returns 0 for a null or tiny view, or for a page that a
     * ViewPager has scrolled out of view.
     */
    public static double getGridVisibleRatio(View v, int gridDiv) {

        if (v == null) {
            return 0;
        }

        // View 자신과  조상 View의 visible rect 계산
        // visible rect와  v의 bounds 에 대한 intersect 계산
        // 가로 세로 gridDiv 로 v 를 나눈 정사각형 반환
        // 조상중 드로잉이 되는 View의 bound 에 대해 intersects가 true 면 해당 정사각형 위치 count 계산
        // add all visible rects

        Rect vr = new Rect();
        v.getGlobalVisibleRect(vr);
        // Cells are gridDiv pixels on each side, so these values are the column and row counts. A
        // 400x100 visible rect with gridDiv 8 gives 50 by 12, or 600 cells. Anything under gridDiv
        // pixels in either direction returns 0.
        int gridWidth = (vr.right - vr.left) / gridDiv;
        int gridHeight = (vr.bottom - vr.top) / gridDiv;

        if (gridWidth <= 0 || gridHeight <= 0) {
            return 0;
        }

        boolean[][] coveredCells = new boolean[gridWidth][gridHeight];
        for (int i = 0; i < gridWidth; i++) {
            Arrays.fill(coveredCells[i], false);
        }

        try {
            // Climbs from v to the top while each parent is a ViewGroup. At each level, v is
            // replaced by its parent, so the parent's own later siblings are checked next.
            while (v.getParent() != null && v.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) v.getParent();
                boolean vgIntersects = true;
                // A ViewPager keeps off-screen pages laid out. If v is not the child at the
                // current index, its left screen x must fall within the pager's visible horizontal
                // span, or the whole view counts as hidden.
                if (parent instanceof ViewPager) {
                    // contents 영역 밖에서 코드로 스크롤되는 경우(숨겨진 상태) 처리
                    ViewPager pager = (ViewPager) parent;
                    View currentView = pager.getChildAt(pager.getCurrentItem());
                    if ((currentView == null) || !currentView.equals(v)) {
                        Rect viewRect = new Rect();
                        int[] location = new int[2];
                        v.getGlobalVisibleRect(viewRect);
                        v.getLocationOnScreen(location);

                        Rect visibleRect = new Rect();
                        pager.getGlobalVisibleRect(visibleRect);

                        if (!(visibleRect.left <= location[0] && location[0] < (visibleRect.left + visibleRect.width()))) {
                            vgIntersects = false;
                        }
                    }
                }

                if (vgIntersects) {

                    // ViewPager 의 자식 View 들은 겹침 계산에서 제외
                    if (!(parent instanceof ViewPager)) {
                        // 맨위 앞쪽 View ~ 탐색 View(v) 의 부모 View  순으로
                        boolean startAdd = false;
                        // Children after v in child order are drawn on top of it, so only those
                        // can cover it. Children before v are skipped.
                        for (int i = 0; i < parent.getChildCount(); i++) {
                            View tmp = parent.getChildAt(i);
                            if (tmp == v) {
                                // 탐색 View(v) 찾은 경우 startAdd = true
                                startAdd = true;
                            } else if (startAdd) {
                                // 탐색 View(v) 찾은 후 부터 처리 ~ 부모
                                markCoveredCells(tmp, vr, coveredCells, gridDiv);
                            }
                        }
                    }
                } else {
                    // Returns 0 for a hidden pager page. The grid fill does not affect the result.
                    for (int i = 0; i < gridWidth; i++) {
                        Arrays.fill(coveredCells[i], true);
                    }
                    return 0;
                }

                v = parent;
            }

        } catch (Exception e) {
            // If the view tree changes during the walk, or a cell index falls out of range, the
            // ratio comes from the cells marked so far. Errors are never propagated to the caller.
            long sumOfCount = 0;
            for (int i = 0; i < coveredCells.length; i++) {
                for (int j = 0; j < coveredCells[0].length; j++) {
                    if (coveredCells[i][j]) {
                        sumOfCount++;
                    }
                }
            }

            // View 구조가 바뀌면서 Exception 이 발생하면
            // 그때까지 채운 Bitmap 으로 비율을 계산한다.
            long max = gridWidth * gridHeight;

            return (double) (max - sumOfCount) / max;
        } catch (Throwable e) {
            long sumOfCount = 0;
            for (int i = 0; i < coveredCells.length; i++) {
                for (int j = 0; j < coveredCells[0].length; j++) {
                    if (coveredCells[i][j]) {
                        sumOfCount++;
                    }
                }
            }

            long max = gridWidth * gridHeight;

            return (double) (max - sumOfCount) / max;
        }

        // With 600 cells and 150 marked, the result is (600 - 150) / 600 = 0.75.
        long sumOfCount = 0;
        for (int i = 0; i < coveredCells.length; i++) {
            for (int j = 0; j < coveredCells[0].length; j++) {
                if (coveredCells[i][j]) {
                    sumOfCount++;
                }
            }
        }

        long max = gridWidth * gridHeight;

        return (double) (max - sumOfCount) / max;
    }

    /**
     * 좌표값을 포함하는 View는 width / gridDiv  기준으로 해당 좌표에 해당되는 count 를 추가한다.
     *
     * @param rootView 체크할 View
     * @param gridDiv  가로 길이를 나눌 div 값
     */
    private static void markCoveredCells(View rootView, Rect basisRect, boolean[][] coveredCells, int gridDiv) {

        // Views that are hidden, fully transparent, or plain View instances with no background
        // draw nothing, so they cannot cover anything.
        if (!rootView.isShown()) return;

        if (rootView.getAlpha() == 0.0f) {
            return;
        }

        if (rootView.getClass().getName().equals(View.class.getName())
                && (rootView.getBackground() == null)) {
            return;
        }

        // A group with a background, or a FrameLayout with a foreground when it has no background,
        // covers its whole rect. Otherwise only its children are counted, recursively.
        if (rootView instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) rootView;
            Drawable background = vg.getBackground();

            if (vg instanceof FrameLayout && background == null) {
                background = ((FrameLayout) vg).getForeground();
            }

            if (background != null) {
                markCoveredRect(vg, basisRect, coveredCells, gridDiv);
            } else {

                for (int i = 0; i < vg.getChildCount(); i++) {
                    View v = vg.getChildAt(i);
                    markCoveredCells(v, basisRect, coveredCells, gridDiv);
                }
            }

        } else {
            markCoveredRect(rootView, basisRect, coveredCells, gridDiv);
        }
    }

    /**
     * gridDiv 정사각형 단위로 나눈 후 해당 좌표를 포함하는 View의 경우 해당 좌표의 count를 추가한다.
     *
     * @param root    체크할 View
     * @param basis   기준 View 의 Rect
     * @param coveredCells 기준 Rect 를 나눈 칸의 표시 배열
     * @param len     픽셀 단위 길이
     */
    private static void markCoveredRect(View root, Rect basis, boolean[][] coveredCells, int len) {

        // check overlap
        Rect r1 = new Rect();
        // Overlap is measured in screen coordinates, the same space as basis, which comes from
        // getGlobalVisibleRect on the checked view.
        root.getGlobalVisibleRect(r1);

        Rect rect = new Rect();

        if (rect.setIntersect(r1, basis)) {
            // Converts the pixel overlap into cell indices relative to basis. Ends are exclusive.
            // With len 8, a covering span from x=40 to x=120 past basis.left marks columns 5
            // through 14.
            int start = (rect.left - basis.left) / len;
            int end = (rect.right - basis.left) / len;

            int sTop = (rect.top - basis.top) / len;
            int eTop = (rect.bottom - basis.top) / len;

            // An index outside the array throws out of this loop. getGridVisibleRatio's catch then
            // computes the ratio from what was marked before it.
            for (int i = start; i < end; i++) {

                try {
                    Arrays.fill(coveredCells[i], sTop, eTop, true);
                } catch (Exception e) {
                    throw e;
                }
            }
        }
    }

    /**
     * Like the area gate in isViewable, but it returns the ratio itself. The result is 0 when off
     * screen, null or not shown, and -1 when the size is unknown. Laid-out size falls back to
     * measured size when layout has not happened yet.
     */
    public static double getAreaRatio(View v) {
        double result = 0;

        int screenWidth, screenHeight;
        int viewWidth, viewHeight;

        if (v != null && v.isShown()) {

            screenWidth = ScreenSize.getWidth(v.getContext());
            screenHeight = ScreenSize.getHeight(v.getContext());

            Rect r = new Rect();
            v.getGlobalVisibleRect(r);

            int width = r.width();
            if (r.right > screenWidth) {
                width = screenWidth - r.left;
            }

            // 전체가 스크린밖이면 0
            if (r.right <= 0 || r.left > screenWidth) {
                width = 0;
            }

            int height = r.height();
            if (r.bottom > screenHeight) {
                height = screenHeight - r.top;
            }

            // A rect wholly above or below the screen contributes no height, so the ratio becomes
            // 0.
            if (r.bottom <= 0 || r.top > screenHeight) {
                height = 0;
            }

            viewWidth = v.getWidth();
            viewHeight = v.getHeight();

            if (viewWidth <= 0 || viewHeight <= 0) {
                viewWidth = v.getMeasuredWidth();
                viewHeight = v.getMeasuredHeight();
            }

            result = (viewWidth > 0 && viewHeight > 0) ? ((double) (width * height) / (viewWidth * viewHeight))
                    : -1;

        }
        return result;
    }

    /**
     * Every setter writes straight into one checker instance. Calling build() again returns that
     * same object, not a new one.
     */
    public static class Builder {

        ViewableChecker checker;

        /**
         * The default minimum sizes come from the view's context density before any setters run,
         * so setMinWidth and setMinHeight, which take pixels, override them.
         */
        public Builder(View v, ViewableListener listener) {
            checker = new ViewableChecker();
            checker.minWidth = dpToPx(v.getContext(), DEFAULT_MIN_WIDTH_DP);
            checker.minHeight = dpToPx(v.getContext(), DEFAULT_MIN_HEIGHT_DP);
            setView(v);
            setListener(listener);
        }

        public Builder setView(View activityView) {
            checker.view = activityView;
            return this;
        }

        public Builder setListener(ViewableListener listener) {
            checker.listener = listener;
            return this;
        }

        /**
         * The polling interval is one fifth of the viewable time, but never less than 500 ms. For
         * 1000 ms that gives 200, raised to 500. For 5000 ms it gives 1000.
         */
        public Builder setViewableTime(int viewableTimeMs) {
            checker.viewableTimeMs = viewableTimeMs;
            checker.checkIntervalMs = viewableTimeMs / 5;

            if (checker.checkIntervalMs < DEFAULT_CHECK_INTERVAL_MS) {
                checker.checkIntervalMs = DEFAULT_CHECK_INTERVAL_MS;
            }

            return this;
        }

        /**
         * Takes a percentage, so 50 becomes 0.5. build() resets values outside 0 to 100 to 0.
         */
        public Builder setAreaRatio(int areaRatio) {
            checker.areaRatio = areaRatio / 100d;
            return this;
        }

        public Builder setMinWidth(int width) {
            checker.minWidth = width;
            return this;
        }

        public Builder setMinHeight(int height) {
            checker.minHeight = height;
            return this;
        }

        /**
         * Returns -1 with no context. That makes any size pass the width >= minWidth and height >=
         * minHeight gates.
         */
        private int dpToPx(Context context, int dp) {
            if (context == null) {
                return -1;
            }
            return (int) (dp * context.getResources().getDisplayMetrics().density);
        }

        /**
         * An areaRatio of 0 means any visible area greater than zero passes the area gate. The
         * strict > comparison still rejects a ratio of exactly 0.
         */
        public ViewableChecker build() {
            if (checker.areaRatio < 0 || checker.areaRatio > 1) {
                checker.areaRatio = 0;
            }

            Logger.debug(getClass().getSimpleName(), checker.areaRatio + "," + checker.viewableTimeMs + "," + checker.minWidth + "," + checker.minHeight + "," + checker.checkIntervalMs);
            return checker;
        }
    }
}
