/*
 * Splits a string into lines and draws them onto a canvas with per-line colors and an optional
 * blurred shadow. setText parses the string once into parallel arrays of line text, line color and
 * two spacing flags, and getRealTextDimentions and draw then walk those arrays. Drawing takes its
 * canvas from the bound connector, so bindAgConnector must be called before draw. Lines without a
 * color tag get the font color that was current when setText ran, so setFontColor should come
 * before setText.
 */
package alrorio.engine;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;

public class TextAg {
    public static final int ALIGN_LEFT = 0, ALIGN_CENTER = 1, ALIGN_RIGHT = 2;

    public int posX = 0, posY = 0;

    private String mText = null;
    private String mTexts[] = null;
    private int[] mColors = null;
    /**
     * Parallel to mTexts: a line containing '~' does not move the next line down, and a line ended
     * by '\r' gets an extra quarter of the font spacing after it.
     */
    private boolean[] mBogusNewlines = null, mRnewline = null;
    private Paint mPaint = new Paint();
    private GmAgConnector mAgc = null;
    private int mFontColor = 0xFFFFFFFF, mShadowColor = 0, mShadowBlur = 0;
    private float mShadowBias = 0.0f;
    private int mAlign = ALIGN_LEFT;
    private Rect textBounds = new Rect();
    private static final char TAG_COLOR = '^';
    private static final char TAG_BOGUS_RETURN = '~';

    public TextAg() {
        getPaint().setSubpixelText(false);
        getPaint().setAntiAlias(true);
        getPaint().setTextSize(10);
        getPaint().setTypeface(Typeface.DEFAULT);
        getPaint().setStyle(Paint.Style.FILL);
        getPaint().setTextAlign(Paint.Align.LEFT);
        getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.setText("");
    }

    public TextAg(String txt) {
        getPaint().setSubpixelText(false);
        getPaint().setAntiAlias(true);
        getPaint().setTextSize(10);
        getPaint().setTypeface(Typeface.DEFAULT);
        getPaint().setStyle(Paint.Style.FILL);
        getPaint().setTextAlign(Paint.Align.LEFT);
        getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.setText(txt);
    }

    public Paint getPaint() {
        return mPaint;
    }

    public void setEffects(int shadowColor, int shadowBlur, float shadowBias)
    {
        mShadowColor = shadowColor;
        mShadowBlur = shadowBlur;
        mShadowBias = shadowBias;
    }

    /**
     * Unknown values are still stored in mAlign but leave the paint's alignment as it was.
     */
    public void setAlignment(int alg)
    {
        mAlign = alg;

        switch (alg)
        {
            case ALIGN_LEFT:
                mPaint.setTextAlign(Paint.Align.LEFT);
                break;
            case ALIGN_CENTER:
                mPaint.setTextAlign(Paint.Align.CENTER);
                break;
            case ALIGN_RIGHT:
                mPaint.setTextAlign(Paint.Align.RIGHT);
                break;
        }

    }

    public String getText() {
        return mText;
    }

    public void setText(String txt) {
        int n = 0, cnt = 1, start = 0, r;

        mText = txt;

        if (txt.length() == 0)
        {
            // Reset all vars
            mTexts = new String[0];
            mColors = new int[0];
            mBogusNewlines = new boolean[0];
            mRnewline = new boolean[0];

            return;
        }

        // Count lines separated by '\n' or '\r'
        while (n != -1) {
            n = txt.indexOf('\n', start);
            r = txt.indexOf('\r', start);

            if ((r != -1) && ((r < n) || (n == -1))) n = r;

            if (n != -1) {
                cnt++;
                start = n + 1;
            }

        }
        start = 0;
        n = 0;
        mTexts = new String[cnt];
        mColors = new int[mTexts.length];
        mBogusNewlines = new boolean[mTexts.length];
        mRnewline = new boolean[mTexts.length];
        mColors[0] = this.mFontColor;

        cnt = 0;
        int colInd;

        if (mTexts.length > 0) {
            while (n != -1) {
                colInd = txt.indexOf(TAG_COLOR, start);

                // A line may start with '^' followed by an 8-digit hex ARGB color
                if (colInd == start) {
                    // The eight characters after '^' are parsed as hex and cut to 32 bits. A tag
                    // with fewer than eight characters left or with non-hex digits throws.
                    long col = Long.parseLong(txt.substring(colInd + 1, colInd + 1 + 8), 16);
                    mColors[cnt] = (int) (col & 0xFFffFFffL);
                    start += 9;
                } else {
                    mColors[cnt] = mFontColor;
                }
                n = txt.indexOf('\n', start);
                r = txt.indexOf('\r', start);

                if ((r != -1) && ((r < n) || (n == -1))) {
                    mRnewline[cnt] = true;
                    n = r;
                } else mRnewline[cnt] = false;

                if (n != -1) {
                    // An empty line becomes a single space so that it still has an entry to draw
                    // and measure.
                    if (n <= start) mTexts[cnt] = " ";
                    else mTexts[cnt] = txt.substring(start, n);

                    // A line with '~' anywhere is flagged and loses its first and last characters,
                    // so the marker is only removed when it sits at the ends.
                    if (mTexts[cnt].indexOf(TAG_BOGUS_RETURN, 0) != -1)
                    {
                        mBogusNewlines[cnt] = true;
                        mTexts[cnt] = mTexts[cnt].substring(1, mTexts[cnt].length() - 1);
                    } else mBogusNewlines[cnt] = false;

                    cnt++;
                    start = n + 1;
                } else if (start != txt.length()) {
                    mTexts[cnt] = txt.substring(start, txt.length());
                } else {
                    mTexts[cnt] = " ";
                }
            }
        } else {
            mTexts[0] = txt;
        }

    }

    public void setFontSize(float size) {
        this.getPaint().setTextSize(size);
    }

    public float getFontSize(){
        return this.getPaint().getTextSize();
    }

    public void setFont(Typeface typeface) {
        this.getPaint().setTypeface(typeface);
    }

    /**
     * An empty path or a null AssetManager falls back to the named system family. A null typeface
     * leaves the current font in place.
     */
    public void setFontFromAsset(String font_path, AssetManager assets) {
        Typeface face;
        if ((font_path.length() > 0) && (assets != null))
            face = Typeface.createFromAsset(assets, font_path);
        else
            face = Typeface.create("DroidSansFallback", Typeface.NORMAL);

        if (face != null) this.setFont(face);
    }

    public void setFontColor(int col) {
        this.mFontColor = col;
    }

    public Typeface getFont() {
        return this.getPaint().getTypeface();
    }

    /**
     * Measures the text and stores its width and height in pt
     */
    public void getRealTextDimentions(Point pt)
    {
        // Height is the line count times the truncated font spacing, so three lines at spacing
        // 14.6 give y = 42. Width is the widest line's bounding box. This measure does not include
        // the spacing changes that drawText makes for '~' and '\r' lines.
        if (pt != null)
        {
            int w = 0, h = 0, ht = (int)this.getPaint().getFontSpacing();

            for (int i = 0; i < mTexts.length; i++) {
                this.getPaint().getTextBounds(mTexts[i], 0, mTexts[i].length(), textBounds);
                h += ht;
                if (textBounds.width() > w) w = textBounds.width();
            }

            pt.x = w;
            pt.y = h;
        }
    }

    public void bindAgConnector(GmAgConnector agc) {
        this.mAgc = agc;
    }

    public void draw() {
            int i, j, sa, shadDens;
            shadDens = mShadowBlur;

            // The shadow is the text redrawn on a (2*blur+1)-square grid of offsets shifted by
            // mShadowBias. The shadow alpha is divided by 2 and by blur, so blur 2 with alpha 255
            // gives sa = 63 over 25 draws.
            if (shadDens != 0)
            {
               sa = ((mShadowColor >> 24) & 0xFF) / 2 / shadDens;
                mPaint.setColor((mShadowColor & 0x00FFFFFF) + (sa << 24));

                for (i = -shadDens; i <= shadDens; i++)
                    for (j = -shadDens; j <= shadDens; j++)
                        drawText(mAgc.getCanvas(), i + mShadowBias, j + mShadowBias, false);
            }

            // drawText replaces this color with the per-line colors on the main pass.
            mPaint.setColor(mFontColor);

            drawText(mAgc.getCanvas(), 0.0f, 0.0f, true);
        
    }

    /**
     * Lines go down from posY in steps of the truncated font spacing. With spacing 20, a line
     * ended by '\r' adds 20 + 5 before the next line, and a '~' line adds only that quarter, or
     * nothing if it ended with '\n'.
     */
    private void drawText(Canvas canvas, float biasX, float biasY, boolean useColors) {
        int n, nl, i;

        n = (int) this.getPaint().getFontSpacing();
        nl = 0;

        for (i = 0; i < mTexts.length; i++) {
            // Shadow passes keep the single shadow color set in draw.
            if (useColors) mPaint.setColor(mColors[i]);
            canvas.drawText(mTexts[i], posX + biasX, posY + nl + biasY, this.getPaint());
            if (!mBogusNewlines[i]) nl += n;
            if (mRnewline[i]) nl += n / 4;
        }
    }

}
