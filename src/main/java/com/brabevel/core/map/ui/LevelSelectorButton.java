/*
 * A 40 dp square borderless button that shows one level number as its text and keeps it for
 * getLevel. setActive colors the text blue when active and dark gray otherwise, and the
 * constructor starts it inactive.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brabevel.core.R;
import com.brabevel.core.map.util.UnitUtil;

public class LevelSelectorButton extends Button {

    protected int level;
    private final int semiGray, semiBlue;

    public LevelSelectorButton(Context context) { this(context, null); }
    public LevelSelectorButton(Context context, AttributeSet attrs) { this(context, attrs, R.attr.borderlessButtonStyle); }
    public LevelSelectorButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int width = (int) UnitUtil.convertDpToPixel(40.0f, getContext());
        int height = (int) UnitUtil.convertDpToPixel(40.0f, getContext());
        setLayoutParams(new LinearLayout.LayoutParams(width, height));

        Resources res = getResources();
        // Both colors are read here because the setActive(false) call that ends the constructor
        // needs them.
        semiGray = res.getColor(R.color.dark_gray);
        semiBlue = res.getColor(R.color.blue);
        setBackgroundColor(res.getColor(android.R.color.transparent));
        setActive(false);
    }

    public void setActive(boolean active) {
        if (active) {
            setTextColor(semiBlue);
        } else {
            setTextColor(semiGray);
        }
    }

    public int getLevel() {
        return level;
    }

    /**
     * The field and the text change together, so getLevel always matches what is shown; for
     * example, -1 displays as "-1".
     */
    public void setLevel(int level) {
        this.level = level;
        setText(String.valueOf(level));
    }
}
