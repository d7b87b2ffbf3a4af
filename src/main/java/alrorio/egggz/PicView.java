/*
 * A plain Android View sized for one of four border strips around the game area: 1 and 2 are
 * full-width horizontal strips, and 3 and 4 are full-height vertical strips. Each strip takes half
 * of the space between the full resolution and Hub's screen size. It paints transparent only while
 * the processor thread exists.
 */
package alrorio.egggz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import alrorio.engine.Gm;

public class PicView extends View {
	
    private int no = 0;
    private int width = 0;
    private int height = 0;

    public PicView(Context context, int n) {
        super(context);
        no = n;
        switch(no)
        {
            case 1:

                // Half the leftover height. For example, RES_Y 800 and ScreenY 720 give a strip 40
                // px high.
                setMinimumHeight((Gm.RES_Y - Hub.ScreenY)/2);
                setMinimumWidth(Gm.RES_X);
                width = Gm.RES_X;
                height = (Gm.RES_Y - Hub.ScreenY)/2;
                break;
            case 2:

                setMinimumHeight((Gm.RES_Y - Hub.ScreenY)/2);
                setMinimumWidth(Gm.RES_X);
                width = Gm.RES_X;
                height = (Gm.RES_Y - Hub.ScreenY)/2;
                break;
            case 3:
                setMinimumHeight(Hub.ScreenY);
                setMinimumWidth((Gm.RES_X - Hub.ScreenX)/2);
                width = (Gm.RES_X - Hub.ScreenX)/2;
                height = Hub.ScreenY;
                break;
            case 4:
                setMinimumHeight(Hub.ScreenY);
                setMinimumWidth((Gm.RES_X - Hub.ScreenX)/2);
                width = (Gm.RES_X - Hub.ScreenX)/2;
                height = Hub.ScreenY;
                break;

            // Any other n leaves the size at 0×0 until setDimentions is called.
            default:
                break;
        }
    }

    /**
     * Replaces the size computed in the constructor with an explicit width and height.
     */
    public void setDimentions(int w, int h)
    {
        setMinimumHeight(h);
        setMinimumWidth(w);

        width = w;
        height = h;

    }

    @Override
    protected void onDraw(Canvas canvas) {




        // Fills the strip with transparent only while Hub.Processor and its thread exist;
        // otherwise nothing is drawn.
        if(Hub.Processor != null && Hub.Processor.getThread() != null)
        {
            canvas.drawColor(Color.TRANSPARENT);
            return;
        }

        return;



    }


	
    
}
