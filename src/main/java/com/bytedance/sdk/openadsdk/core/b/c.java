package com.bytedance.sdk.openadsdk.core.b;

import android.graphics.Point;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.core.o;
import com.bytedance.sdk.openadsdk.core.settings.k;

/**
 * Records the last touch gesture (start and end raw coordinates, times, tool, device and source)
 * and hands it to the subclass when a click fires.
 */
public abstract class c implements View.OnClickListener, View.OnTouchListener {
    private static float a;

    private static long e_3 = 0;
    protected static int C = 8;

    private static float b_3;
    private static float c;
    private static float d_3;
    protected float t_3 = -1.0f;
    protected float u = -1.0f;
    protected float v = -1.0f;
    protected float w = -1.0f;
    protected long x = -1;
    protected long y = -1;
    protected int z_2 = -1;
    protected int A = -1024;
    protected int B = -1;
    protected boolean D = true;
    public SparseArray<a_2> F = new SparseArray<>();

    private int f_3 = 0;
    protected View E;
    private int g = 0;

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
     * Receives the down and up raw coordinates, the per-action touch records, and whether the
     * pointer stayed within C pixels of the down point.
     */
    protected abstract void a(View view, float downX, float downY, float upX, float upY, SparseArray<a_2> touchRecords, boolean withinSlop);

    static {
        // C starts at 8 pixels and is replaced by o.b() only when o.a() is non-null.
        C = 8;
        if (o.a() != null) {
            C = o.b();
        }
        a = 0.0f;
        b_3 = 0.0f;
        c = 0.0f;
        d_3 = 0.0f;
        e_3 = 0;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // The click is dropped when k.a() is false, so the subclass callback never runs.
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
        int action = motionEvent.getActionMasked();
        if (action != 0) {
            if (action == 1) {
                this.v = motionEvent.getRawX();
                float rawY = motionEvent.getRawY();
                this.w = rawY;
                this.y = System.currentTimeMillis();
                // Slop is measured against the integer-truncated down position; a move of exactly
                // C pixels on either axis already clears D.
                if (Math.abs(this.v - this.f_3) >= C || Math.abs(rawY - this.g) >= C) {
                    this.D = false;
                }
                // Consume the up event when it falls inside a matching child of the parent view
                if (view != null && !b.c(view) && a((View) view.getParent(), new Point((int) this.v, (int) this.w))) {
                    return true;
                }
                // Stored actions are remapped: up becomes 3, a drag 1, a short move 2, cancel 4,
                // anything else -1.
                action = 3;
            } else if (action != 2) {
                if (action != 3) {
                    action = -1;
                } else {
                    action = 4;
                }
            } else {
                // These accumulators are static, shared by every instance, and start again at each
                // down.
                c += Math.abs(motionEvent.getX() - a);
                d_3 += Math.abs(motionEvent.getY() - b_3);
                a = motionEvent.getX();
                b_3 = motionEvent.getY();
                // A move counts as a drag once the pointer has been down for over 200 ms and travelled beyond the slop
                if (System.currentTimeMillis() - e_3 > 200 && (c > C || d_3 > C)) {
                    action = 1;
                } else {
                    action = 2;
                }
                this.v = motionEvent.getRawX();
                this.w = motionEvent.getRawY();
                if (Math.abs(this.v - this.f_3) >= C || Math.abs(this.w - this.g) >= C) {
                    this.D = false;
                }
            }
        } else {
            this.f_3 = (int) motionEvent.getRawX();
            this.g = (int) motionEvent.getRawY();
            this.t_3 = motionEvent.getRawX();
            this.u = motionEvent.getRawY();
            this.x = System.currentTimeMillis();
            this.z_2 = motionEvent.getToolType(0);
            this.A = motionEvent.getDeviceId();
            this.B = motionEvent.getSource();
            e_3 = System.currentTimeMillis();
            a = motionEvent.getX();
            b_3 = motionEvent.getY();
            c = 0.0f;
            d_3 = 0.0f;
            this.D = true;
            this.E = view;
        }
        // Keyed by the raw masked action, so each action type keeps only its latest record; moves
        // overwrite earlier moves.
        this.F.put(motionEvent.getActionMasked(), new a_2(action, motionEvent.getSize(), motionEvent.getPressure(), System.currentTimeMillis()));
        // Returning false leaves the event to the view, so the normal click path still runs.
        return false;
    }

    public boolean g() {
        return this.D;
    }

    private boolean a(View view, Point point) {
        if (view == null || !(view instanceof ViewGroup)) {
            return false;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childAt = viewGroup.getChildAt(i);
            if (b.c(childAt)) {
                int[] location = new int[2];
                childAt.getLocationOnScreen(location);
                // The first child matching b.c decides the result even when the point misses it;
                // later siblings are not checked.
                return view.isShown() && point.x >= location[0] && point.x <= location[0] + childAt.getWidth() && point.y >= location[1] && point.y <= location[1] + childAt.getHeight();
            } else if (a(childAt, point)) {
                return true;
            }
        }
        return false;
    }
}
