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
        // This runs on the GL thread via queueEvent. The coordinates are divided by the view size,
        // giving 0 to 1.
        queueEvent(new Runnable(){
            public void run() {
                mRenderer.setColor(event.getX() / getWidth(),
                    event.getY() / getHeight(), 1.0f);
            }});
        return true;
    }

    ClearRenderer mRenderer = new ClearRenderer();
}
