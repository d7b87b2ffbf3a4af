/*
 * Lays out text as a batch of sprites cut from a font texture atlas. loadFromXml must run first:
 * it reads the glyph order, cell size, optional per-glyph widths and line height from an XML font
 * description and binds the texture. setText then makes two passes over the characters. The first
 * counts glyphs and measures each row; the second writes each glyph's position, frame, scale,
 * rotation and color into the inherited per-sprite arrays and then applies them.
 */
package alrorio.engine;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TextGL extends GmMassObj {

    private String mText = null;

    private char[] mStrCh = null;
    private int mStrHeight = 0;
    private boolean mFixedPitch = true;
    private int mAlign = TextAg.ALIGN_LEFT;
    private String mCodetable = null;

    private int mCharWidth[] = null;
     private int [] mWrkStrW = new int[64];

    /**
     * Colors are RGBA floats in 0..1. mCurColor is reset from mDefaultColor at the start of every
     * layout and then changed by color tags.
     */
    private float[] mDefaultColor = {1.0f, 1.0f, 1.0f, 1.0f};
    private float[] mCurColor = {1.0f, 1.0f, 1.0f, 1.0f};

    private static final char TAG_COLOR = '^';

    /**
     * Scratch buffer for the digits written by setIntValue, reused on each call.
     */
    private char[] mIntBuf = new char[32];

    /**
     * Takes effect at the next setText, not on glyphs already laid out.
     */
    public void setColor(float r, float g, float b, float a) {
        mDefaultColor[0] = r;
        mDefaultColor[1] = g;
        mDefaultColor[2] = b;
        mDefaultColor[3] = a;
    }

    public void setAlignment(int al) {
        mAlign = al;
    }

    public void loadFromXml(String filename) {
        Document doc;
        NodeList lst;
        Node node = null;
        Element el;

        doc = Utils.getXml(filename);

        lst = doc.getDocumentElement().getChildNodes();

        // Only the first element child of the root is read; text or comment nodes before it are
        // skipped.
        if (lst.getLength() != 0) {
            for (int i = 0; i < lst.getLength(); i++) {
                node = lst.item(i);
                if (node instanceof Element) break;
                else node = null;
            }
        } else {
            Log.e("alrorio", "Text not loaded:" + filename);
            return;
        }

        if (node == null) {
            Log.e("alrorio", "Text not loaded (font isn't element):" + filename);
            return;
        }

        el = (Element) node;
        int texId, sizex, sizey, frames_total, frames_per_line;
        // A non-empty widths attribute switches to proportional layout, with widths indexed like
        // the codetable. Otherwise every glyph advances by the full cell width.
        if (el.getAttribute("widths").length() != 0) {
            mCharWidth = Utils.stringToIntArray(el.getAttribute("widths"));
            mFixedPitch = false;
        } else mFixedPitch = true;

        mCodetable = el.getAttribute("codetable");
        sizex = Integer.parseInt(el.getAttribute("sizex"));
        sizey = Integer.parseInt(el.getAttribute("sizey"));
        frames_total = Integer.parseInt(el.getAttribute("frames_total"));
        frames_per_line = Integer.parseInt(el.getAttribute("frames_per_line"));
        // Only the exact value "true" enables this.
        boolean unPremultAlpha = (el.getAttribute("unpremult_alpha").length() != 0) && (el.getAttribute("unpremult_alpha").equals("true"));

        texId = Gm.texManager.loadTexture(el.getAttribute("pic"), unPremultAlpha);
        // line_height is the vertical step between rows in setText.
        mStrHeight = Integer.parseInt(el.getAttribute("line_height"));

        this.setTexture(texId,frames_total,frames_per_line,sizex,sizey);
    }

    public void setText(String text) {

        if (text.length() == 0) {
            this.setText(null, 0, true);
        }
        char[] buffer = new char[text.length()];
        text.getChars(0, text.length(), buffer, 0);
        this.setText(buffer, text.length(), true);
    }

    public void setText(char[] text, int len, boolean applyAll) {
        int i, curChI;
        int cc, ccnt, strw, maxStrW, rowIndex, xOffset;
        long col;
        boolean newLine;
        char ch;

        ccnt = 0;

        // A len of -1 means the whole array.
        if (len == -1) len = text.length;

        i = 0;
        rowIndex = 0;
        maxStrW = 0;
        strw = 0;

        // First pass: count visible chars and measure each row's width
        while (i < len) {

            // First pass: tabs, newlines and 9-character color tags produce no sprite. Tabs add
            // nothing to the row width used for alignment. Row widths go into mWrkStrW, which
            // starts with 64 rows and doubles when a text has more.
            switch (text[i]) {
                case '\n':
                    rowIndex++;
                    if (rowIndex == mWrkStrW.length) mWrkStrW = java.util.Arrays.copyOf(mWrkStrW, rowIndex * 2);
                    strw = 0;
                    i++;
                    break;
                case '\t':
                    i++;
                    break;
                case TAG_COLOR:
                    i += 9;
                    break;
                default:
                    ccnt++;
                    if (mFixedPitch) strw += mSizeX;
                    else {
                        curChI = getCharIndex(text[i]);
                        strw += mCharWidth[curChI];
                    }

                    if (strw > maxStrW) maxStrW = strw;
                    mWrkStrW[rowIndex] = strw;
                    i++;
            }
        }

        // init runs only when the visible glyph count differs from mObjCnt. With applyAll false,
        // both init and applyBuffers are skipped and only the arrays are written.
        if (applyAll) if (mObjCnt != ccnt) this.init(ccnt);

        i = 0;
        cc = 0;
        rowIndex = 0;
        xOffset = 0;
        newLine = true;

        for (int j = 0; j < 4; j++) mCurColor[j] = mDefaultColor[j];

        while (i < len) {

            if (newLine) {
                newLine = false;
                // Each row starts at an offset taken from its measured width, so a 50-pixel row
                // starts at 0, -25 or -50 for left, center or right alignment.
                switch (mAlign) {
                    case TextAg.ALIGN_LEFT:
                        xOffset = 0;
                        break;
                    case TextAg.ALIGN_CENTER:
                        xOffset = -mWrkStrW[rowIndex] / 2;
                        break;
                    case TextAg.ALIGN_RIGHT:
                        xOffset = -(mWrkStrW[rowIndex]);
                        break;
                }
            }

            ch = text[i];
            switch (ch) {
                case '\n':
                    rowIndex++;
                    newLine = true;
                    i++;
                    break;
                case '\t':
                    // Tabs advance three cell widths here, although the first pass added nothing
                    // to the row width for them.
                    xOffset += mSizeX * 3;
                    i++;
                    break;
                case TAG_COLOR:
                    // The tag is read as ARGB hex and stored as RGBA floats, each byte divided by
                    // 255. The color holds for all following glyphs, across rows.
                    col = Long.parseLong(String.copyValueOf(text, i + 1, 8), 16);
                    mCurColor[0] = ((col >> 16) & 0xFF) / 255.0f; //R
                    mCurColor[1] = ((col >> 8) & 0xFF) / 255.0f;  //G
                    mCurColor[2] = ((col >> 0) & 0xFF) / 255.0f; //B
                    mCurColor[3] = ((col >> 24) & 0xFF) / 255.0f; //A
                    i += 9;
                    break;

                default:
                    float extOffs = 0.0f;
                    curChI = this.getCharIndex(text[i]);
                    // In proportional mode the glyph is shifted left by half the unused cell
                    // width, rounded. With 16-wide cells and a 10-wide glyph, extOffs = -3.
                    if (!mFixedPitch)
                        extOffs -= Math.round((mSizeX - mCharWidth[curChI]) / 2.0f);
                    posX[cc] = xOffset + extOffs;
                    // Rows go downward from y = 0 in steps of line_height.
                    posY[cc] = mStrHeight * rowIndex;

                    frameIndex[cc] = curChI;
                    scaleX[cc] = 1.0f;
                    scaleY[cc] = 1.0f;
                    rotZ[cc] = 0.0f;

                    color[cc * 4 + 0] = mCurColor[0];
                    color[cc * 4 + 1] = mCurColor[1];
                    color[cc * 4 + 2] = mCurColor[2];
                    color[cc * 4 + 3] = mCurColor[3];
                    visible[cc] = true;

                    if (mFixedPitch) xOffset += mSizeX;
                    else xOffset += mCharWidth[curChI];
                    cc++;
                    i++;
            }
        }
        if (applyAll) this.applyBuffers(true, true, true);
    }

    /**
     * This is a linear search of the codetable, and a character that is not present maps to frame
     * 0.
     */
    private int getCharIndex(char ch) {
        for (int i = 0; i < mCodetable.length(); i++) {
            if (mCodetable.charAt(i) == ch) return i;
        }

        return 0;
    }

    /**
     * The digits that Utils.IntConv writes into mIntBuf are laid out as text, using its return
     * value as the length.
     */
    public void setIntValue(int val_) {
        int isz;
        isz = Utils.IntConv(val_, mIntBuf);
        this.setText(mIntBuf, isz, true);
    }


}
