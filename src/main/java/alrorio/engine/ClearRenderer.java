/*
 * A GLSurfaceView renderer that draws nothing but a single opaque colour: setColor stores it,
 * onSurfaceChanged fits the viewport to the surface, and each frame clears colour and depth to it.
 */
package alrorio.engine;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Clears the surface to the colour that setColor gives.
 */
class ClearRenderer implements android.opengl.GLSurfaceView.Renderer
{
	/**
	 * All zero until setColor is called, so the first frames are black.
	 */
	private float mRed, mGreen, mBlue;

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		gl.glViewport(0, 0, w, h);
	}

	public void onDrawFrame(GL10 gl)
	{
		gl.glClearColor(mRed, mGreen, mBlue, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	}

	public void setColor(float r, float g, float b)
	{
		mRed = r;
		mGreen = g;
		mBlue = b;
	}
}
