/*
 * Tracks one touch gesture on a view and hands it to a subclass when the view is clicked. onTouch
 * stores the raw screen coordinates and times of the down and the up, along with device, tool and
 * source data. It also keeps one size and pressure record per action kind in F. onClick passes the
 * down point, the up point, F and the slop flag D to the abstract a(...), but only when k.a() is
 * true. The drag accumulators and the down time are static, so all instances share them, and the
 * slop and drag values only make sense once onTouch has seen a down.
 */
package com.bytedance.sdk.openadsdk.core.b;

import android.graphics.Point;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.core.o;
import com.bytedance.sdk.openadsdk.core.settings.k;

public abstract class c implements View.OnClickListener, View.OnTouchListener {
    private static float lastX;

    private static long downTime = 0;
    /**
     * Slop distance in raw pixels, used both for the D flag and for the drag test; it starts at 8,
     * and the static block replaces it with o.b() when o.a() is non-null.
     */
    protected static int C = 8;

    private static float lastY;
    private static float travelledX;
    private static float travelledY;
    /**
     * t_3 and u hold the raw screen x and y of the last down, and v and w those of the latest move
     * or up; each stays -1 until it is first set.
     */
    protected float t_3 = -1.0f;
    protected float u = -1.0f;
    protected float v = -1.0f;
    protected float w = -1.0f;
    protected long x = -1;
    protected long y = -1;
    protected int z_2 = -1;
    protected int A = -1024;
    protected int B = -1;
    /**
     * Stays true while every move and the up land within C of the down point on both axes, and is
     * reset to true at each down.
     */
    protected boolean D = true;
    /**
     * Holds one record per masked action code, so each move overwrites the previous move's entry;
     * entries are never cleared between gestures.
     */
    public SparseArray<a_2> F = new SparseArray<>();

    private int downRawX = 0;
    protected View E;
    private int downRawY = 0;

    /**
     * Holds the mapped action code, touch size, pressure and wall-clock time of one event.
     */
    public static class a_2 {
        public int a;
        public double b;
        public double c;
        public long d;

        public a_2(int type, double size, double pressure, long time) {
            this.a = -1;
            this.b = -1.0d;
            this.c = -1.0d;
            this.d = -1L;
            this.a = type;
            this.b = size;
            this.c = pressure;
            this.d = time;
        }
    }

    /**
     * Receives the raw down and up coordinates, the per-action records and whether the gesture
     * stayed within the slop.
     */
    protected abstract void a(View view, float downX, float downY, float upX, float upY, SparseArray<a_2> touchRecords, boolean withinSlop);

    static {
        C = 8;
        if (o.a() != null) {
            C = o.b();
        }
        lastX = 0.0f;
        lastY = 0.0f;
        travelledX = 0.0f;
        travelledY = 0.0f;
        downTime = 0;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (!k.a()) {
            return;
        }
        a(view, this.t_3, this.u, this.v, this.w, this.F, this.D);
    }

    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View view, MotionEvent motionEvent) {
        this.A = motionEvent.getDeviceId();
        this.z_2 = motionEvent.getToolType(0);
        this.B = motionEvent.getSource();
        // Codes stored in F: a down keeps ACTION_DOWN (0), a drag move becomes 1, a short move 2,
        // an up 3, a cancel 4, and any other action -1.
        int action = motionEvent.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP) {
                this.v = motionEvent.getRawX();
                this.w = motionEvent.getRawY();
                this.y = System.currentTimeMillis();
                // Example with C=8: a down at raw (100,100) and an up at (108,103) give an x
                // distance of 8 >= 8, so D turns false even though y stayed close.
                if (Math.abs(this.v - this.downRawX) >= C || Math.abs(this.w - this.downRawY) >= C) {
                    this.D = false;
                }
                // Consume the up event when it falls inside a matching child of the parent view
                if (view != null && !b.c(view) && a((View) view.getParent(), new Point((int) this.v, (int) this.w))) {
                    // A consumed up leaves no record in F and returns true; every other path
                    // returns false, so other listeners still run.
                    return true;
                }
                action = 3;
            } else if (action != MotionEvent.ACTION_MOVE) {
                if (action != MotionEvent.ACTION_CANCEL) {
                    action = -1;
                } else {
                    action = 4;
                }
            } else {
                // These accumulators are static, shared by every instance, and start again at each
                // down.
                travelledX += Math.abs(motionEvent.getX() - lastX);
                travelledY += Math.abs(motionEvent.getY() - lastY);
                lastX = motionEvent.getX();
                lastY = motionEvent.getY();
                // A move counts as a drag once the pointer has been down for over 200 ms and travelled beyond the slop
                if (System.currentTimeMillis() - downTime > 200 && (travelledX > C || travelledY > C)) {
                    // Example with C=8: a move 250 ms after the down with 9 px summed in x is
                    // coded 1, while the same travel at 150 ms is coded 2.
                    action = 1;
                } else {
                    action = 2;
                }
                // Travel above is summed from view-relative getX/getY steps, while this slop test
                // uses raw screen coordinates.
                this.v = motionEvent.getRawX();
                this.w = motionEvent.getRawY();
                if (Math.abs(this.v - this.downRawX) >= C || Math.abs(this.w - this.downRawY) >= C) {
                    this.D = false;
                }
            }
        } else {
            this.downRawX = (int) motionEvent.getRawX();
            this.downRawY = (int) motionEvent.getRawY();
            this.t_3 = motionEvent.getRawX();
            this.u = motionEvent.getRawY();
            this.x = System.currentTimeMillis();
            this.z_2 = motionEvent.getToolType(0);
            this.A = motionEvent.getDeviceId();
            this.B = motionEvent.getSource();
            downTime = System.currentTimeMillis();
            lastX = motionEvent.getX();
            lastY = motionEvent.getY();
            travelledX = 0.0f;
            travelledY = 0.0f;
            this.D = true;
            this.E = view;
        }
        // The key is the real masked action, not the mapped code, and the record is stamped with
        // the current wall-clock time.
        this.F.put(motionEvent.getActionMasked(), new a_2(action, motionEvent.getSize(), motionEvent.getPressure(), System.currentTimeMillis()));
        return false;
    }

    public boolean g() {
        return this.D;
    }

    /**
     * Searches the children depth first. At the first child where b.c is true, it returns whether
     * the point lies inside that child's screen bounds (edges included) while the parent is shown,
     * and it does not check later siblings. Children where b.c is false are searched recursively.
     */
    private boolean a(View view, Point point) {
        if (view == null || !(view instanceof ViewGroup)) {
            return false;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (b.c(child)) {
                int[] location = new int[2];
                child.getLocationOnScreen(location);
                return view.isShown() && point.x >= location[0] && point.x <= location[0] + child.getWidth() && point.y >= location[1] && point.y <= location[1] + child.getHeight();
            } else if (a(child, point)) {
                return true;
            }
        }
        return false;
    }
}
