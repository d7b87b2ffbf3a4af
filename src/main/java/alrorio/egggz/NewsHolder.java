/*
 * Shows a news panel when a cached "news.dat" file exists and is at least 86400000 ms (24 h) old.
 * check parses and CRC-checks the file, builds the background and button sprites, and renders the
 * optional picture and text into one GmAgConnector texture. process runs a countdown and animates
 * the sprites, and handle turns touches into closing the panel or a pending launch. draw keeps the
 * picture texture and button aligned with the background; once a launch's countdown ends, it tears
 * everything down, deletes the file and opens mLink1 with an ACTION_VIEW intent. uninit frees the
 * sprites and resets the ids to -1.
 */
package alrorio.egggz;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;

import java.io.File;

import alrorio.engine.DynValFct;
import alrorio.engine.GameThread;
import alrorio.engine.Gm;
import alrorio.engine.GmAgConnector;
import alrorio.engine.Gmf;
import alrorio.engine.TextAg;
import alrorio.engine.Utils;
import alrorio.engine.Vals;

public class NewsHolder
{     private int mNewsButtonSp = -1;
    private int mNewsBgSp = -1;
    private TextAg mNewsText = null;
    private Bitmap mNewsPic = null;
    private boolean mActive = false;
/**
 * Holds the texture that gets the news picture and text drawn into it; its sprite is drawn in
 * place of separate picture and text sprites.
 */
private GmAgConnector mAgcPic = null;
    private String mNews = "";
    private String mLink1 = ""; //сайт с новостью
    private String mLink2 = "";
    /**
     * Only type 0 shows the link button and accepts link taps.
     */
    private int mNewsType = 0; //0 - внешняя ссылка
    /**
     * Countdown, reduced by quant in process. check sets it to 3, so touches are ignored until it
     * ends; a tap sets it to 0.3 before the link opens.
     */
    private float mCnt = 0;
    /**
     * Set by a tap on the button or the picture. draw opens the link once mCnt has run out.
     */
    private boolean mLaunch = false;

    private Paint mPaint = new Paint(); //самый простой, по умолчанию
private int butt_offx = 243;
    private int butt_offy = 68;
    private int pic_offx = 8;
    private int pic_offy = 27;
    private int text_offx = 10;
    private int text_offy = 38;
    /**
     * These values stay -1 until check lays out the panel.
     */
    private int text_from_pic_offx = -1;
    private int origin_x = -1;
    private int origin_y = -1;
    private int vertical_off = -1;
    
    public boolean isActive()
    {
        return mActive;
    }

    /**
     * Clears the previous news first, so a file that is missing, too new or fails the CRC leaves
     * empty strings and the panel inactive.
     */
    public void check()
    {
        mNews = "";
        mLink1 = "";
        mLink2 = "";
        mNewsType = 0;

        File f = new File(Hub.MainContext.getFilesDir(), "news.dat");
        if(f.exists() && System.currentTimeMillis() - f.lastModified() >= 86400000L)
        {



            byte respond[] = Utils.readData("news.dat");

            if(respond == null || respond.length == 0)
                return;

            // The last 4 bytes hold a CRC32 of all bytes before them; any mismatch drops the file.
            int crc32 = Utils.crc32(respond, 0, respond.length - 4);
            int crc32_stored = Utils.intFromByteArr(respond, respond.length - 4);

        if(crc32 != crc32_stored)
            {
                Hub.Log("News system: crc check error");
                return;
            }

            int marker = 0;
            // Skips a 1-byte field and a 4-byte field, so the type byte sits at offset 5.
            ++marker;marker+=4;

            mNewsType = respond[marker++];
            // Each string is a 16-bit char count followed by 2 bytes per char. For example, 3 text
            // chars fill offsets 8 to 13, and the first link length is at 14.
            int len = Utils.int16FromByteArr(respond, marker);  //длина текста новости
            marker+=2;

            char [] tmp = new char[len];
            int i;
            for(i = 0; i < len; ++i)
            {
                tmp[i] = Utils.charFromByteArr(respond, marker);
                marker+=2;
            }
            if(len > 0)
                mNews = new String(tmp);


            // The first link is the URL opened by draw after a tap.
            len = Utils.int16FromByteArr(respond, marker);  //длина ссылки
            marker+=2;

            tmp = new char[len];
            for(i = 0; i < len; ++i)
            {
                tmp[i] = Utils.charFromByteArr(respond, marker);
                marker+=2;
            }
            if(len > 0)
                mLink1 = new String(tmp);

            len = Utils.int16FromByteArr(respond, marker);
            marker+=2;

            tmp = new char[len];
            for(i = 0; i < len; ++i)
            {
                tmp[i] = Utils.charFromByteArr(respond, marker);
                marker+=2;
            }
            if(len > 0)
                mLink2 = new String(tmp);

            // After the three strings come a 32-bit picture length and that many image bytes. A
            // decode failure leaves mNewsPic null, so the text is drawn with no picture.
            int piclen = Utils.intFromByteArr(respond, marker);
            marker+=4;

            byte [] pic = new byte[piclen];
            System.arraycopy(respond, marker, pic, 0, piclen);
            try{
                mNewsPic = BitmapFactory.decodeByteArray(pic, 0, pic.length);

            }
            catch(Exception e)
            {
                mNewsPic = null;
            }


            mActive = true;

            mNewsText = new TextAg();
            mNewsText.setFontSize(14);

            mNewsText.setText(mNews.replaceAll("\\r", ""));

            mNewsBgSp = createSpFromPic("img/common/news_bg.png", 0, 0, 313, 128, 1, 1);
            mNewsButtonSp = createSpFromPic("img/common/news_bg.png", 318, 0, 104, 53, 2, 2);

            // Centres the background on the native width. Its bottom sits 3 px above y 320, and
            // vertical_off is its height plus 10.
            origin_x = (Gm.NATIVERES_X - (int)Gm.sprite.sizeX[mNewsBgSp]) / 2;

            origin_y = 320 - (int)Gm.sprite.sizeY[mNewsBgSp] - 3;
            vertical_off = (int)Gm.sprite.sizeY[mNewsBgSp] + 10;
            // Position value 0 is the panel lowered by vertical_off, and value 1 is its resting
            // place, both with ease-in-out.
            Gm.sprite.setDynVal(mNewsBgSp, Gmf.DV_POS, 0, DynValFct.RULE_EASE_IN_OUT, origin_x, origin_y + vertical_off, 0, 0, false);
            Gm.sprite.setDynVal(mNewsBgSp, Gmf.DV_POS, 1, DynValFct.RULE_EASE_IN_OUT, origin_x, origin_y, 0, 0, false);


            Gm.sprite.visible[mNewsBgSp] = true;

            // The link button is only visible for type 0 news.
            Gm.sprite.visible[mNewsButtonSp] = mNewsType == 0;


            {
                text_from_pic_offx = 0;
                mAgcPic = new GmAgConnector();
                mAgcPic.init(512,128, true);
                Gm.sprite.posX[mAgcPic.getSprite()] = origin_x;
                Gm.sprite.posY[mAgcPic.getSprite()] = origin_y + vertical_off;
                Gm.sprite.drawMode[mAgcPic.getSprite()] = Gmf.DM_SIMPLE;
                if(mNewsPic != null)
                {
                    // With a picture, the text moves right by the picture width plus 6. For a 64
                    // px picture the text starts at x 10 + 70 = 80.
                    text_from_pic_offx = mNewsPic.getWidth() + 6;
                    mAgcPic.getCanvas().drawBitmap(mNewsPic, pic_offx, pic_offy, mPaint);
                }

                mNewsText.setEffects(1073741824, 2, 0);
                mNewsText.bindAgConnector(mAgcPic);
                mNewsText.posX = text_offx + text_from_pic_offx;
                mNewsText.posY = text_offy;
                mNewsText.draw();

                mAgcPic.updateTexture();
                Gm.sprite.recalcMatrix(mAgcPic.getSprite());
            }

            // The countdown starts at 3 and no launch is pending.
            mCnt = 3;
            mLaunch = false;
        }
        else
        {
            return;
        }
    }

    /**
     * Creates a sprite from one region of a texture. If sprite creation returns a negative id,
     * that id is returned with no setup done.
     */
    private int createSpFromPic(String pic, int pLeft, int pTop, int pWidth, int pHeight, int totalFrames, int framesPerLine)
    {
        int texId = Gm.texManager.loadTexture(pic, false);
        int sp = Gm.sprite.create();
        if(sp >= 0)
        {
            Gm.sprite.setTexture(sp, texId, pLeft, pTop, pWidth, pHeight, totalFrames, framesPerLine);
            Gm.sprite.blendMode[sp] = Gmf.BM_ALPHA;
            Gm.sprite.drawMode[sp] = Gmf.DM_SIMPLE;
            Gm.sprite.recalcMatrix(sp);
        }
        return sp;
    }




    public void draw()
    {
        if(mActive)
        {
            Gm.sprite.draw(mNewsBgSp);
            // The button and the picture texture copy the background's current, possibly animated
            // position every frame, so they move with it.
            Gm.sprite.posX[mNewsButtonSp] = Gm.sprite.posX[mNewsBgSp] + butt_offx;
            Gm.sprite.posY[mNewsButtonSp] = Gm.sprite.posY[mNewsBgSp] + butt_offy;
            Gm.sprite.draw(mNewsButtonSp);

            Gm.sprite.posX[mAgcPic.getSprite()] = (int)Gm.sprite.posX[mNewsBgSp];
            Gm.sprite.posY[mAgcPic.getSprite()] = (int)Gm.sprite.posY[mNewsBgSp];


            Gm.sprite.draw(mAgcPic.getSprite());
// The launch runs only after a tap has set mLaunch and its 0.3 countdown has run out. All data is
// saved and the file deleted before the link opens, so the same news is not shown again.
if(!(mCnt > 0) && mLaunch)
{
    uninit();
    mActive = false;
    Hub.Data.getMainData().userExit = false;
    Hub.Data.saveAll();
try{
    Hub.MainContext.deleteFile("news.dat");
}
catch(Exception e)
{

}
    try{

    Intent intent = new Intent(Intent.ACTION_VIEW);

    Uri u = Uri.parse(mLink1);

    intent.setData(u);

    Hub.MainContext.startActivity(intent);

    }
    catch(Exception e)
{

}
}
        }
    }

    public void handle(GameThread.ControlMessage msg)
    {
        // Only TOUCH_UP is handled, and only after the countdown ends and before a launch.
        if(mActive && !(mCnt > 0) && !mLaunch && msg.message == Vals.TOUCH_UP)
        {
            // close button area
            if(msg.val1 >= origin_x + 272 && msg.val1 <= origin_x + 272+44 && msg.val2 >= origin_y-5  && msg.val2 <= origin_y-5 + 44 )
            {
                try{
                    Hub.MainContext.deleteFile("news.dat");
                }
                catch(Exception e)
                {

                }
                uninit();
                mActive = false;
            }


            // After a close, uninit has set mNewsButtonSp to -1, so the same touch cannot also
            // start a launch.
            if(mNewsType == 0 && mNewsButtonSp != -1)
            {
                if(Gm.sprite.utIsInArea(mNewsButtonSp, msg.val1, msg.val2))
                {
                    mLaunch = true;
                    mCnt = 0.3f;
                    Gm.sprite.setFrameIndex(mNewsButtonSp, 1);
                }
                // A tap inside the picture's own rectangle counts the same as a tap on the button.
                if(mNewsPic != null && msg.val1 >= origin_x + pic_offx && msg.val1 <= origin_x + pic_offx + mNewsPic.getWidth() && msg.val2 >= origin_y + pic_offy && msg.val2 <= origin_y + pic_offy + mNewsPic.getHeight())
                {
                    mLaunch = true;
                    Gm.sprite.setFrameIndex(mNewsButtonSp, 1);
                    mCnt = 0.3f;
                }
            }
        }
    }


    public void process(float quant)
    {
        if(mActive)
        {
            if(mCnt > 0)
                mCnt-= quant;
            Gm.sprite.process(mNewsButtonSp, quant);
            Gm.sprite.process(mNewsBgSp, quant);
        }
    }

    /**
     * Resetting the ids to -1 lets later calls tell that the sprites are gone.
     */
    private void uninit() //уничтожение
    {
        mNewsPic = null;
        if(mNewsBgSp != -1)
        {
            Gm.sprite.kill(mNewsBgSp);
            mNewsBgSp = -1;
        }
        if(mNewsButtonSp != -1)
        {
            Gm.sprite.kill(mNewsButtonSp);
            mNewsButtonSp = -1;
        }
        if(mAgcPic != null)
        {
            mAgcPic.deinit();
            mAgcPic = null;
        }

        mNewsText = null;
    }



}
