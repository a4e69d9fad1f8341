// Stands in for com.qozix.tileview.tiles.TileCanvasViewGroup (TileView library), written from the project's
// callers (BasePointrMapView: setBitmapProvider, setBackground, clear, updateTileSet): the scaled layer that
// draws the visible tiles of the current detail level, each fetched from the BitmapProvider off the UI thread.
package com.qozix.tileview.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qozix.tileview.detail.DetailLevel;
import com.qozix.tileview.detail.DetailLevelManager;
import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.graphics.BitmapRecycler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TileCanvasViewGroup extends ViewGroup {

    private final DetailLevelManager detailLevelManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    // Tiles of the current detail level that are visible or being fetched; touched on the UI thread only.
    private final Map<Tile, Tile> tiles = new LinkedHashMap<>();
    private BitmapProvider bitmapProvider;
    private BitmapRecycler bitmapRecycler;
    private DetailLevel detailLevel;
    private ExecutorService executor;
    private boolean paused = false;
    private boolean renderWhilePanning = true;
    private int viewportPadding = 0;

    public TileCanvasViewGroup(Context context, DetailLevelManager detailLevelManager) {
        super(context);
        this.detailLevelManager = detailLevelManager;
        setWillNotDraw(false);
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        this.bitmapProvider = bitmapProvider;
        requestRender();
    }

    public void setBitmapRecycler(BitmapRecycler bitmapRecycler) {
        this.bitmapRecycler = bitmapRecycler;
    }

    /**
     * Kept only: tiles are fetched as the viewport changes, panning or not.
     */
    public void setRenderWhilePanning(boolean renderWhilePanning) {
        this.renderWhilePanning = renderWhilePanning;
    }

    /**
     * Tiles this many pixels outside the viewport are fetched too.
     */
    public void setViewportPadding(int viewportPadding) {
        this.viewportPadding = viewportPadding;
    }

    /**
     * Makes the given level the one whose tiles are drawn and fetches its visible tiles.
     */
    public void updateTileSet(DetailLevel detailLevel) {
        if (this.detailLevel != detailLevel) {
            clear();
            this.detailLevel = detailLevel;
        }
        requestRender();
    }

    /**
     * Drops the tiles that left the viewport and fetches the ones that entered it.
     */
    public void requestRender() {
        if (paused || detailLevel == null || bitmapProvider == null) {
            return;
        }
        Rect area = new Rect(detailLevelManager.getViewport());
        area.inset(-viewportPadding, -viewportPadding);
        List<Tile> visible = detailLevel.getTilesIn(area, detailLevelManager.getScale());
        Set<Tile> keep = new HashSet<>(visible);
        List<Tile> gone = new ArrayList<>();
        for (Tile tile : tiles.keySet()) {
            if (!keep.contains(tile)) {
                gone.add(tile);
            }
        }
        for (Tile tile : gone) {
            tiles.remove(tile);
            recycle(tile.bitmap);
            tile.bitmap = null;
        }
        for (Tile tile : visible) {
            if (!tiles.containsKey(tile)) {
                tiles.put(tile, tile);
                fetch(tile);
            }
        }
        invalidate();
    }

    private void fetch(final Tile tile) {
        final BitmapProvider provider = bitmapProvider;
        final Context context = getContext();
        if (executor == null || executor.isShutdown()) {
            // one thread: the provider is not assumed to be thread-safe
            executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "TileCanvasViewGroup");
                thread.setDaemon(true);
                return thread;
            });
        }
        executor.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = provider.getBitmap(tile, context);
            } catch (RuntimeException ignored) {
                // a tile that can't be had stays empty; the background shows through
            }
            final Bitmap result = bitmap;
            handler.post(() -> {
                if (tiles.get(tile) == tile && tile.getDetailLevel() == detailLevel) {
                    tile.bitmap = result;
                    invalidate();
                } else {
                    recycle(result);
                }
            });
        });
    }

    private void recycle(Bitmap bitmap) {
        if (bitmap != null && bitmapRecycler != null) {
            bitmapRecycler.recycleBitmap(bitmap);
        }
    }

    /**
     * The tiles drawn at the moment (fetched and current).
     */
    public List<Tile> getRenderedTiles() {
        List<Tile> rendered = new ArrayList<>();
        for (Tile tile : tiles.keySet()) {
            if (tile.bitmap != null) {
                rendered.add(tile);
            }
        }
        return rendered;
    }

    /**
     * Forgets every tile, handing their bitmaps to the recycler.
     */
    public void clear() {
        for (Tile tile : tiles.keySet()) {
            recycle(tile.bitmap);
            tile.bitmap = null;
        }
        tiles.clear();
        invalidate();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        requestRender();
    }

    public void destroy() {
        paused = true;
        clear();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // no children
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float scale = detailLevelManager.getScale();
        for (Tile tile : tiles.keySet()) {
            Bitmap bitmap = tile.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, null, tile.getScaledRect(scale), paint);
            }
        }
    }
}
