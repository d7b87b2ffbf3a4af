package alrorio.engine;

import android.content.Context;
import android.view.MotionEvent;

class ClearGLSurfaceView extends android.opengl.GLSurfaceView
{
    public ClearGLSurfaceView(Context context)
    {
        super(context);
        // mRenderer is already set here, because field initializers run after super() and before
        // this line.
        setRenderer(mRenderer);
    }

    public boolean onTouchEvent(final MotionEvent event)
    {
        // The coordinates are divided by the view size, giving 0 to 1, and read here, since the
        // event may be reused once this returns. The colour is set on the GL thread via queueEvent.
        final float x = event.getX() / getWidth();
        final float y = event.getY() / getHeight();
        queueEvent(new Runnable(){
            public void run() {
                mRenderer.setColor(x, y, 1.0f);
            }});
        return true;
    }

    ClearRenderer mRenderer = new ClearRenderer();
}
