/*
 * A GLSurfaceView that renders with an OpenGL ES 1 MyGLRenderer only on request. It sizes itself
 * to keep the media_width to media_height ratio within the limits its parent gives.
 */
package renvaren.android.viewer.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class MyGLSurfaceView extends GLSurfaceView {

    MyGLRenderer renderer;
    SurfaceTexture texture;

    public MyGLSurfaceView(Context context) {
        this(context, null);
    }

    public MyGLSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setEGLContextClientVersion(1);
        renderer = new MyGLRenderer();
        setRenderer(renderer);
        // With RENDERMODE_WHEN_DIRTY, a frame is drawn only after requestRender, so each new frame
        // needs a request.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

    }

    public MyGLRenderer getRenderer() {
        return renderer;
    }

    /**
     * The 320x240 default (4:3) is used for scaling in onMeasure, so media_height and media_width
     * must not be 0.
     */
    public int media_width = 320;
    public int media_height = 240;

    @Override
    protected void onMeasure(int widthSpec,  int heightSpec) {
        int width = 0;
        int height = 0;
        int widthMode = MeasureSpec.getMode(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);
        int widthSpecSize = MeasureSpec.getSize(widthSpec);
        int heightSpecSize = MeasureSpec.getSize(heightSpec);
        switch (widthMode) {
            // An AT_MOST width with an exact height takes the width that fits the ratio, capped by
            // the limit: a 400 height at 4:3 gives 533, so a 500 limit yields 500. Any other
            // AT_MOST width falls through and uses the full limit.
            case MeasureSpec.AT_MOST:
                if (heightMode == MeasureSpec.EXACTLY) {
                    width = Math.min(media_width * heightSpecSize / media_height, widthSpecSize);
                    break;
                }

            case MeasureSpec.EXACTLY:
                width = widthSpecSize;
                break;

            case MeasureSpec.UNSPECIFIED:
                width = media_width;
                break;
        }
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                if (widthMode == MeasureSpec.EXACTLY) {
                    height = Math.min(media_height * widthSpecSize / media_width, heightSpecSize);
                    break;
                }

            case MeasureSpec.EXACTLY:
                height = heightSpecSize;
                break;

            case MeasureSpec.UNSPECIFIED:
                height = media_height;
                break;
        }
        // When both sides are only limits, one side shrinks to keep the ratio: with a 1000x500
        // limit, h2 = 750 is not below 500, so the width becomes w2 = 666.
        if (heightMode == MeasureSpec.AT_MOST && widthMode == MeasureSpec.AT_MOST) {
            int w2 = media_width * height / media_height;
            int h2 = media_height * width / media_width;
            if (h2 >= height) {
                width = w2;
            } else {
                height = h2;
            }
        }
        // The suggested minimums are applied last and can break the ratio.
        height = Math.max(getSuggestedMinimumHeight(), height);
        width = Math.max(getSuggestedMinimumWidth(), width);
        setMeasuredDimension(width, height);
    }
}
