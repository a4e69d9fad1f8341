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
        // On-top z-order plus a transparent pixel format lets the overlay draw above other
        // surfaces without hiding them.
        setZOrderOnTop(true);
        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        drawingThread = new AROverlayDrawingThread(holder);
        // The thread starts drawing at construction, before start() is ever called.
        drawingThread.start();
    }

    public void start() {
        drawingThread.cont();
    }

    public void stop() {
        drawingThread.pause();
    }

    static class AROverlayDrawingThread extends Thread {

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
            synchronized (this) {
                while (running) {
                    // lockCanvas returns null while the surface is not ready; that pass is skipped
                    // and the loop tries again.
                    Canvas c = holder.lockCanvas();
                    if (c != null) {
                        c.drawCircle(500.0f, 500.0f, 100.0f, paint);
                        holder.unlockCanvasAndPost(c);
                    }

                }

            }
        }

        /**
         * Clears running, then blocks the calling thread until cont() notifies. An interrupt also
         * ends the wait and is ignored.
         */
        public void pause()
        {
            synchronized(this)
            {
                running = false;
                try {
                    this.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        public void cont()
        {
            synchronized(this)
            {
                this.running = true;
                this.notify();
            }
        }

    }

}
