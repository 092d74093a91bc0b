/*
 * An OpenGL ES 1 renderer that draws frames arriving through a SurfaceTexture onto a Square.
 * onSurfaceCreated sets up depth testing and creates the external texture with its SurfaceTexture.
 * onSurfaceChanged sizes the Square and sets a pixel-based orthographic projection. The listener
 * is called after each of these two steps, once getSurfaceTexture or getViewScreen return their
 * new objects. onDrawFrame latches the newest frame and draws the Square.
 */
package renvaren.android.viewer.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyGLRenderer implements GLSurfaceView.Renderer {

    Context context;
    Square viewSquare;

    /**
     * Holds the single texture name generated in createTexture.
     */
    int[] texture = new int[1];

    private SurfaceTexture surfaceTexture;

    public interface OnSurfaceEventListener {
        void onSurfaceCreated(MyGLRenderer renderer);
        void onSurfaceChanged(MyGLRenderer renderer);
    }

    private OnSurfaceEventListener mOnSurfaceEventListener;

    /**
     * The external texture target that a SurfaceTexture writes its frames into.
     */
    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig){

        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);

        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glDisable(GL10.GL_DITHER);

        createTexture(gl);
        gl.glEnable(GL_TEXTURE_EXTERNAL_OES);
        if(mOnSurfaceEventListener != null){
            mOnSurfaceEventListener.onSurfaceCreated(this);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        // A zero height is bumped to 1 so the Square's width-to-height ratio stays finite.
        if(height == 0) {
            height = 1;
        }

        // The Square is made at the first size, which fixes its aspect ratio; later changes only
        // resize it.
        if(viewSquare == null) {
            viewSquare = new Square(width, height);
        }else{
            viewSquare.setScreenSize(width, height);
        }

        gl.glViewport(0, 0, width, height);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Top 0 and bottom height put the origin at the top left, with y growing down in pixels to
        // match the Square's vertices; at 1920x1080, the point (960, 540) is the center.
        gl.glOrthof(0, width, height, 0, 1f, -1f);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        if(mOnSurfaceEventListener != null){
            mOnSurfaceEventListener.onSurfaceChanged(this);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        // Nothing is drawn until a SurfaceTexture exists. updateTexImage latches the latest frame
        // into the external texture and runs here on the GL thread.
        if(surfaceTexture != null) {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            gl.glLoadIdentity();
            float[] mtx = new float[16];
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(mtx);
            viewSquare.draw(gl);
        }
    }

    private void createTexture(GL10 gl){
        gl.glGenTextures(1, texture, 0);
        // A SurfaceTexture left from an earlier surface is released before a new one is made for
        // the new texture.
        if(surfaceTexture != null) surfaceTexture.release();
        surfaceTexture = new SurfaceTexture(texture[0]);
        gl.glBindTexture(GL_TEXTURE_EXTERNAL_OES, texture[0]);
        // Uses nearest filtering for minification and linear filtering for magnification; external
        // textures allow no mipmaps.
        gl.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    }

    public SurfaceTexture getSurfaceTexture(){
        return surfaceTexture;
    }

    public Square getViewScreen(){
        return viewSquare;
    }

    public void setOnSurfaceEventListener(OnSurfaceEventListener listener) {
        mOnSurfaceEventListener = listener;
    }
}
