/*
 * Lays its children out in a box whose height is 1.2 times the width it is given.
 */
package renvaren.android.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class GridItemVideoLayout extends LinearLayout {

    public GridItemVideoLayout(Context context) {
        super(context);
    }

    public GridItemVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridItemVideoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float totalVideoHeightScale = 1.2f;

        // The height spec takes the width's size and mode and ignores the incoming height spec, so
        // an exact 500 px width measures as 500 wide and exactly 600 high.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec((int)(MeasureSpec.getSize(widthMeasureSpec) * totalVideoHeightScale),
                        MeasureSpec.getMode(widthMeasureSpec)));
    }
}
