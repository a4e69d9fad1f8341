/*
 * A fixed-size borderless button showing "+" or "-" for stepping the map level. Its text turns
 * blue when active and dark gray when inactive. The constructor sizes it to 40 dp square for a
 * LinearLayout, loads both colors once and starts it inactive, so later setActive calls only swap
 * the text color.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brabevel.core.R;
import com.brabevel.core.map.util.UnitUtil;

public class LevelChangerButton extends Button {

    protected LevelChangerStyle style;
    private final int semiGray, semiBlue;

    public LevelChangerButton(Context context) { this(context, null); }
    /**
     * The two-argument form passes the borderless button style attribute as the default style, so
     * XML-inflated buttons get no framed background.
     */
    public LevelChangerButton(Context context, AttributeSet attrs) { this(context, attrs, R.attr.borderlessButtonStyle); }
    public LevelChangerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The cast to int drops any fractional pixel from the dp conversion.
        int width = (int) UnitUtil.convertDpToPixel(40.0f, getContext());
        int height = (int) UnitUtil.convertDpToPixel(40.0f, getContext());
        setLayoutParams(new LinearLayout.LayoutParams(width, height));

        Resources res = getResources();
        // Both colors must be loaded before the setActive(false) call that ends the constructor,
        // because it reads them.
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

    public void setIncrementOrDecrement(LevelChangerStyle style) {
        this.style = style;
        // Any other value, including null, is stored in style but leaves the button text
        // unchanged.
        if (style == LevelChangerStyle.INCREMENT) {
            setText("+");
        } else if (style == LevelChangerStyle.DECREMENT) {
            setText("-");
        }
    }

    public enum LevelChangerStyle {
        INCREMENT,
        DECREMENT
    }
}
