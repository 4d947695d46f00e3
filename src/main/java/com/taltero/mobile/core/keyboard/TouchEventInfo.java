/*
 * Records the down position and hit key of one touch pointer, where a pointerId of -1 means no
 * pointer is tracked. The nested TouchEventPool takes a list of KeyboardGestureHandler objects and
 * gathers the trackers that currently hold a pointer, plus the position of one chosen tracker
 * among them. It keeps a single static instance for reuse, handed out by obtain and returned by
 * recycle.
 */
package com.taltero.mobile.core.keyboard;

import java.util.ArrayList;
import java.util.List;

final class TouchEventInfo {
    private int downX;
    private int downY;
    private int pointerId;
    private AtokKey hitKey;

    TouchEventInfo() {
        pointerId = -1;
    }

    /**
     * Clears the pointer and key but keeps downX and downY, which setTouchDown overwrites on the
     * next touch.
     */
    void reset() {
        pointerId = -1;
        hitKey = null;
    }

    AtokKey getHitKey() {
        return hitKey;
    }

    int getDownX() {
        return downX;
    }

    int getDownY() {
        return downY;
    }

    boolean hasPointer() {
        return pointerId != -1;
    }

    public void setTouchDown(AtokKey key, int x, int y) {
        downX = x;
        downY = y;
        hitKey = key;
    }

    void setPointerId(int id) {
        pointerId = id;
    }

    /**
     * Returns -1 when no pointer is tracked, and the squared distance otherwise. Example: down at
     * (10, 20) and now at (13, 24) gives 9 + 16 = 25, so callers can compare against a squared
     * threshold without a square root.
     */
    int distanceSquaredTo(int x, int y) {
        if (!hasPointer()) {
            return -1;
        }
        return (x - downX) * (x - downX) + (y - downY) * (y - downY);
    }

    @Override
    public String toString() {
        String keyString;
        AtokKey key = hitKey;
        if (key != null) {
            keyString = key.toString();
        } else {
            keyString = "null";
        }
        return "TouchEventInfo { HitKey: " + keyString + ", PointerId: " + pointerId + ", (x, y) = (" + downX + ", " + downY + ") }";
    }

    static final class TouchEventPool {
        private TouchEventInfo activeInfo;
        private int activeIndex;
        private List touchList;
        private final List activeInfos;
        private static TouchEventPool recycled;

        private TouchEventPool() {
            activeInfos = new ArrayList();
        }

        // Collects the trackers that currently hold a pointer, computed lazily
        private void refresh() {
            // An activeIndex of -1 means the list has not been built yet. If the active tracker
            // holds no pointer, activeIndex stays -1 and every call rebuilds the list.
            if (activeIndex != -1) {
                return;
            }
            activeInfos.clear();
            int size = touchList.size();
            int index = 0;
            for (int i = 0; i < size; i++) {
                // Every entry in touchList must be a KeyboardGestureHandler for this cast to
                // succeed.
                TouchEventInfo keyTracker = ((KeyboardGestureHandler) touchList.get(i)).getKeyTracker();
                if (keyTracker.hasPointer()) {
                    if (keyTracker == activeInfo) {
                        activeIndex = index;
                    }
                    activeInfos.add(keyTracker);
                    index++;
                }
            }
        }

        /**
         * Reuses the recycled instance when there is one. A second obtain before recycle finds
         * none and creates a new pool.
         */
        public static TouchEventPool obtain(List touchList, KeyboardGestureHandler gestureHandler) {
            TouchEventPool pool = TouchEventPool.recycled;
            TouchEventPool.recycled = null;
            if (pool == null) {
                pool = new TouchEventPool();
            }
            pool.touchList = touchList;
            pool.activeInfo = gestureHandler.getKeyTracker();
            pool.activeIndex = -1;
            return pool;
        }

        public int size() {
            refresh();
            return activeInfos.size();
        }

        public int getActiveIndex() {
            refresh();
            return activeIndex;
        }

        public TouchEventInfo get(int index) {
            refresh();
            // Indexes outside the active list return null instead of throwing.
            if (index < 0 || index >= activeInfos.size()) {
                return null;
            }
            return (TouchEventInfo) activeInfos.get(index);
        }

        /**
         * Makes this the instance the next obtain returns; touchList and activeInfo keep their
         * references until that obtain overwrites them.
         */
        public void recycle() {
            activeIndex = -1;
            activeInfos.clear();
            recycled = this;
        }
    }
}
