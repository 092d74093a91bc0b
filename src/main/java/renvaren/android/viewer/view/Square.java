package renvaren.android.viewer.view;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Computes the quad(s) the video texture is drawn on, in view pixels with y growing downward.
 * There is one quad normally, and two in side by side mode, each fitted into half the view.
 * Buffers are replaced under mSyncObj because draw runs on the GL thread.
 */
public class Square {

    private boolean mIsSideBySide;		// whether or not to use side by side mode

    private final int VERTEX_LENGTH = 12;		// vertex points number
    private final float ZOOM_LEVEL = 0.1f;

    private int mViewWidth;				// opengl view width
    private int mViewHeight;			// opengl view height
    private float mScreenWidth;			// media view width
    private float mScreenHeight;		// media view height
    private float mScreenAspect;		// media view aspect ratio
    private float mScreenSizeScale;		// the screen scale relative to the screen width
    private float mSidePadding;		// media view horizontal padding
    private float mTopBottomPadding;		// media view vertical padding
    private float mMoveX;				// picture offset from its centered place (normal mode)
    private float mMoveY;				// picture offset from its centered place
    private float mFocusX;				// side by side: left copy's shift right, right copy's shift left

    private FloatBuffer mLeftVertexBuffer;	// opengl vertex buffer for left screen
    private FloatBuffer mLeftTexBuffer;	// opengl texture buffer for left screen
    private float mLeftTexCoords[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    private FloatBuffer mRightVertexBuffer;	// opengl vertex buffer for right screen
    private FloatBuffer mRightTexBuffer;	// opengl texture buffer for right screen
    private float mRightTexCoords[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    private Object mSyncObj = new Object();

    public Square(int viewWidth, int viewHeight){
        mScreenSizeScale = 1.0f;
        // The picture's aspect ratio starts out equal to the view's; setAspectRatio changes it
        // later.
        mScreenAspect = viewWidth / (float)viewHeight;

        setScreenSize(viewWidth, viewHeight);
    }

    /*
     * Set The OpenGL View SIze
     */
    public void setScreenSize(int viewWidth, int viewHeight){
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;

        calcScreen();

        // glTexCoordPointer and glVertexPointer need direct buffers in native byte order.
        ByteBuffer tbb = ByteBuffer.allocateDirect(mLeftTexCoords.length * 4);
        tbb.order(ByteOrder.nativeOrder());
        mLeftTexBuffer = tbb.asFloatBuffer();
        mLeftTexBuffer.put(mLeftTexCoords);
        ((Buffer) mLeftTexBuffer).position(0);

        tbb = ByteBuffer.allocateDirect(mRightTexCoords.length * 4);
        tbb.order(ByteOrder.nativeOrder());
        mRightTexBuffer = tbb.asFloatBuffer();
        mRightTexBuffer.put(mLeftTexCoords);
        ((Buffer) mRightTexBuffer).position(0);

        resetVertexBuffer();
    }

    private void calcScreen(){
        int viewWidth;
        if(!mIsSideBySide){
            viewWidth = mViewWidth;
        }else{
            viewWidth = mViewWidth / 2;
        }

        // Fits the picture into the view (or half view) while keeping its aspect ratio. For
        // example, a 1920x1080 view in side by side mode at 16/9 uses a half width of 960. The
        // picture is then 960x540, with 0 padding at the sides and 270 at the top and bottom.
        int calcHeight = (int)(viewWidth / mScreenAspect);
        if(calcHeight > mViewHeight){
            mScreenWidth = mViewHeight * mScreenAspect;
            mScreenHeight = mViewHeight;
        }else{
            mScreenWidth = viewWidth;
            mScreenHeight = mScreenWidth / mScreenAspect;
        }

        mSidePadding = (viewWidth - mScreenWidth) / 2.0f;
        mTopBottomPadding = (mViewHeight - mScreenHeight) / 2.0f;
    }

    private void resetVertexBuffer(){
        synchronized (mSyncObj) {
            // Zoom shrinks the picture around the center of its fitted area. For example, scale
            // 0.5 on a 960x540 area gives 480x270, placed 240 and 135 inside it.
            float relativeWidth = mScreenWidth * mScreenSizeScale;
            float relativeHeight = relativeWidth / mScreenAspect;

            float x1 = mSidePadding + (mScreenWidth - relativeWidth) / 2;
            float y1 = mTopBottomPadding + (mScreenHeight - relativeHeight) / 2;
            // Clamping happens before the offsets are added, so they can never push the picture
            // out of view.
            clampMove(x1, y1, relativeWidth, relativeHeight);
            x1 += mIsSideBySide ? mFocusX : mMoveX;
            float x2 = x1 + relativeWidth;
            y1 += mMoveY;
            float y2 = y1 + relativeHeight;

            float vertices[] = {
                    x1, y2, 0.0f,
                    x2, y2, 0.0f,
                    x1, y1, 0.0f,
                    x2, y1, 0.0f,
            };
            ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
            vbb.order(ByteOrder.nativeOrder());
            mLeftVertexBuffer = vbb.asFloatBuffer();
            mLeftVertexBuffer.put(vertices);
            ((Buffer) mLeftVertexBuffer).position(0);

            // if side by side mode, prepare another vertex buffer
            if(mIsSideBySide) {
                // mScreenWidth + 2 * mSidePadding is one half view, so the right copy sits half a
                // view further right. It moves by mFocusX in the opposite direction to the left
                // copy.
                x1 += mScreenWidth + 2 * mSidePadding - 2 * mFocusX;
                x2 = x1 + relativeWidth;
                float rightVertices[] = {
                        x1, y2, 0.0f, // bottom left
                        x2, y2, 0.0f, // bottom right
                        x1, y1, 0.0f, // top left
                        x2, y1, 0.0f, // top right
                };
                vbb = ByteBuffer.allocateDirect(rightVertices.length * 4);
                vbb.order(ByteOrder.nativeOrder());
                mRightVertexBuffer = vbb.asFloatBuffer();
                mRightVertexBuffer.put(rightVertices);
                ((Buffer) mRightVertexBuffer).position(0);
            }
        }
    }

    /*
     * Keeps the picture (both copies in side by side mode) within the view; x1 and y1 are the
     * centered picture's top left corner.
     */
    private void clampMove(float x1, float y1, float width, float height) {
        mMoveY = clamp(mMoveY, -y1, mViewHeight - y1 - height);
        if (!mIsSideBySide) {
            mMoveX = clamp(mMoveX, -x1, mViewWidth - x1 - width);
        } else {
            // the left copy stays in the left half, the right copy (half the view further) in the right half
            float half = mViewWidth / 2.0f;
            float rightX1 = x1 + mScreenWidth + 2 * mSidePadding;
            float low = Math.max(-x1, rightX1 + width - mViewWidth);
            float high = Math.min(half - x1 - width, rightX1 - half);
            // When the bounds conflict (low above high), the upper bound wins. Zero is always
            // allowed.
            mFocusX = Math.min(Math.max(mFocusX, Math.min(low, 0)), Math.max(high, 0));
        }
    }

    private static float clamp(float value, float low, float high) {
        // The range is widened to include 0, so the centered position is always allowed, even when
        // the picture is larger than its room.
        return Math.max(Math.min(low, 0), Math.min(value, Math.max(high, 0)));
    }

    /*
     * Whether a drag from (startX, startY) to (x, y) is not the picture's to move: true when it
     * starts outside every copy of the picture, so nothing moves.
     */
    public boolean onMove(float startX, float startY, float x, float y) {
        synchronized (mSyncObj) {
            return !contains(mLeftVertexBuffer, startX, startY)
                    && !(mIsSideBySide && contains(mRightVertexBuffer, startX, startY));
        }
    }

    private static boolean contains(FloatBuffer vertices, float x, float y) {
        // vertices: bottom left, bottom right, top left, top right (x, y, z each)
        return vertices != null && x >= vertices.get(0) && x <= vertices.get(3)
                && y >= vertices.get(7) && y <= vertices.get(1);
    }

    /*
     * Moves the picture by (dx, dy) pixels, within the view.
     */
    public void moveFrame(float dx, float dy) {
        // The offsets may overshoot here; resetVertexBuffer clamps them.
        mMoveX += dx;
        mMoveY += dy;
        resetVertexBuffer();
    }

    /*
     * Side by side: a horizontal move brings the two copies closer or further apart (the focus),
     * a vertical one moves both. Returns whether anything moved.
     */
    public boolean moveFrameWithAutoAdjustFocus(float dx, float dy) {
        float focusX = mFocusX;
        float moveY = mMoveY;
        // Each copy moves by half of dx in opposite directions, so the distance between the copies
        // changes by dx.
        mFocusX += dx / 2;
        mMoveY += dy;
        resetVertexBuffer();
        // Compared after clamping, so this is false when the edges stopped the drag.
        return focusX != mFocusX || moveY != mMoveY;
    }

    /*
     * set the screen aspectratio
     */
    public void setAspectRatio(float aspect){
        mScreenAspect = aspect;
        calcScreen();
        resetVertexBuffer();
    }

    /*
     * Zoom in
     */
    public void zoomIn(){
        // Zooming goes in steps of 0.1 up to 1.0, the fitted size. zoomOut stops at 0.5, while
        // setScreenSizeScale allows values down to 0.1.
        if(mScreenSizeScale >= 1.0f){
            return;
        }
        mScreenSizeScale += ZOOM_LEVEL;
        resetVertexBuffer();
    }

    /*
     * Zoom out
     */
    public void zoomOut(){
        if(mScreenSizeScale <= 0.5f){
            return;
        }
        mScreenSizeScale -= ZOOM_LEVEL;
        resetVertexBuffer();
    }

    public void setScreenSizeScale(float scale) {
        mScreenSizeScale = Math.max(0.1f, Math.min(scale, 1.0f));
        resetVertexBuffer();
    }


    // whether or not it is side by side mode in current screen
    public boolean isSideBySide() {
        return mIsSideBySide;
    }

    /*
     * Set Side by side mode
     */
    public void setSideBySide(boolean isSideBySide) {
        if(mIsSideBySide != isSideBySide){
            mIsSideBySide = isSideBySide;
            // The fitted size depends on the mode, so it is recomputed before the vertices.
            calcScreen();
            resetVertexBuffer();
        }
    }

    public void draw(GL10 gl) {
        synchronized (mSyncObj) {
            // draw left screen
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            // Each quad is drawn as a triangle strip of four vertices: bottom left, bottom right,
            // top left, top right.
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mLeftVertexBuffer);

            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mLeftTexBuffer);

            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

            if (mIsSideBySide) {
                // draw right screen
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mRightVertexBuffer);

                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mRightTexBuffer);

                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            }
        }
    }
}
