/*
 * A transparent SurfaceView stacked above the window, on which a background thread repeatedly
 * draws a red circle of radius 100 at (500, 500). The thread is created and started in the
 * constructor and runs from then on. stop() and start() only pause and resume it, through a
 * running flag guarded by the thread object's monitor. Detaching interrupts the thread, and
 * attaching again starts a new one if the old one has ended.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AROverlaySurface extends SurfaceView {


    private SurfaceHolder holder;
    /**
     * Replaced with a new thread on reattach, so start() and stop() act on whichever thread is
     * current.
     */
    private AROverlayDrawingThread drawingThread;

    public AROverlaySurface(Context context) {
        this(context, null);
    }

    public AROverlaySurface(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AROverlaySurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(Color.TRANSPARENT);
        // Places the surface above the window that hosts it, so the overlay covers other views.
        setZOrderOnTop(true);
        holder = getHolder();
        // A transparent pixel format lets anything not drawn on the surface show what lies
        // beneath.
        holder.setFormat(PixelFormat.TRANSPARENT);
        // The thread starts before the surface exists; lockCanvas returns null until then, and the
        // loop skips drawing in that case.
        drawingThread = new AROverlayDrawingThread(holder);
        drawingThread.start();
    }

    public void start() {
        drawingThread.cont();
    }

    public void stop() {
        drawingThread.pause();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached again after a detach gets a new thread; the ended one cannot restart.
        if (!drawingThread.isAlive()) {
            drawingThread = new AROverlayDrawingThread(holder);
            drawingThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the drawing thread with the view.
        drawingThread.interrupt();
    }

    static class AROverlayDrawingThread extends Thread {

        /**
         * Read and written only while holding this thread's monitor, in run, pause and cont.
         */
        private boolean running = true;
        private SurfaceHolder holder;
        private final Paint paint;


        public AROverlayDrawingThread(SurfaceHolder holder) {
            super(AROverlayDrawingThread.class.getSimpleName());
            this.holder = holder;
            paint = new Paint();
            paint.setColor(Color.RED);
        }

        @Override
        public void run() {
            // Draws until interrupted; while paused, the thread waits for cont() without holding
            // the lock that pause() and cont() take.
            while (!isInterrupted()) {
                synchronized (this) {
                    while (!running) {
                        try {
                            this.wait();
                        } catch (InterruptedException e) {
                            // The catch clears the interrupt flag, so the loop condition would no
                            // longer see it; returning here is what ends the thread when it is
                            // interrupted while paused.
                            return;
                        }
                    }
                }
                // lockCanvas returns null while the surface is not available, for example before
                // creation or after destruction.
                Canvas c = holder.lockCanvas();
                if (c != null) {
                    c.drawCircle(500.0f, 500.0f, 100.0f, paint);
                    holder.unlockCanvasAndPost(c);
                }

            }
        }

        /**
         * Clears running; the drawing thread then waits until cont() notifies. The calling thread
         * does not wait.
         */
        public void pause()
        {
            synchronized(this)
            {
                running = false;
            }
        }

        public void cont()
        {
            synchronized(this)
            {
                this.running = true;
                // Wakes the drawing thread if it is waiting in run, the only place that waits on
                // this monitor.
                this.notify();
            }
        }

    }

}
