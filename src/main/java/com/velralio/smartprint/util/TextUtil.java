package com.velralio.smartprint.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders plain text into page bitmaps sized by paper type, with a margin of one eleventh of the
 * page on the left and top. Call splitIntoLines, then getPageNum, then createBitmap per page.
 */
public class TextUtil {

    private float mTextPosx = 0;
    private float mTextPosy = 0;
    private int mFontHeight = 0;
    private int mPageLineNum = 0;
    private float paperBgWidth;// 页面宽度
    private float paperBgHeight;// 页面高度

    private List<String> buff = null;
    private Paint mPaint = null;
    private int mRealLine = 0;
    private boolean isShow;// Is show finish
    private int textSize;// 字号大小
    private Paint.FontMetrics fm;
    private int paperType;// 纸张类型
    private int orientation;// 打印方向
    private int textSizeKind;// 字号种类
    
    public TextUtil(int mPaperType, int mOrientation, int mTextSizeKind) {
        mPaint = new Paint();
        this.paperType = mPaperType;
        this.orientation = mOrientation;
        this.textSizeKind = mTextSizeKind;
        // Must run after the fields are set, because getWidthAndHeight reads orientation and
        // getTextSize reads textSizeKind.
        init();
    }
    
    private void init() {
        getTextSize(textSizeKind);
        getWidthAndHeight(paperType);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(textSize);
        fm = mPaint.getFontMetrics();
    }

    /**
     * 根据每页的行数返回每页的位图
     */
    public Bitmap createBitmap(List<String> texts, int pageNum) {
        Bitmap output = Bitmap.createBitmap((int)paperBgWidth,
        		(int) paperBgHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.WHITE);
        // Ascent is negative, so this is the positive height from ascent to descent.
        float baseline = fm.descent - fm.ascent;
        // For A4 portrait the margin is 595 / 11, about 54.1.
        mTextPosx = paperBgWidth / 11;// 起始位置
        mTextPosy = paperBgHeight / 11;// 起始位置
        // mPageLineNum is only set by getPageNum. Before that call it is 0, so only an empty list
        // counts as fitting.
        if (texts.size() <= mPageLineNum) {
            isShow = true;
            for (String text : texts) {
                if (null != text) {
                    canvas.drawText(text, mTextPosx, mTextPosy, mPaint);
                    // Null lines are skipped without advancing the pen, so they take no vertical
                    // space.
                    mTextPosy += fm.leading + baseline;
                }
            }
        } else {
            isShow = false;// 需分页
            // 截取生成当前页
            for (int i = 0; i < mPageLineNum; i++) {
                String mString = texts.get(i);
                if (null != mString) {
                    canvas.drawText(mString, mTextPosx, mTextPosy, mPaint);
                    mTextPosy += fm.leading + baseline;
                }
            }

            // The caller reads these lines through getSubString and passes them back to render the
            // next page.
            buff = createSubText(texts);
        }
        return output;
    }

    /**
     * @return Return whether the remaining text fit on the last created page
     */
    public boolean isShowFinish() {
        return isShow;
    }

    /**
     * @return Return the lines left after the last created page
     */
    public List<String> getSubString() {
        return buff;
    }
    
    /**
     * @return Returns the total number of pages text
     */
    public int getPageNum() {
        getFontHeight();
        getPageLineNum();
        // mRealLine only grows, adding up every splitIntoLines call on this instance. For example,
        // 130 lines at 50 per page gives 2.6, rounded up to 3 pages.
        double rate = (double) mRealLine / (double) mPageLineNum;
        return (int) Math.ceil(rate);
    }

    private void getFontHeight() {
        // fm.top is negative. The height runs from top to descent, rounded up, plus 2 px of
        // spacing.
        mFontHeight = (int) (Math.ceil(fm.descent - fm.top) + 2);// Calculate the height of the word
    }

    private void getPageLineNum() {
        // Uses the full page height, not the height minus the top margin. For example, 842 / 25
        // gives 33 lines.
        mPageLineNum = (int)(paperBgHeight / mFontHeight);// Calculate the number of lines per page
    }

    /**
     * Returns the text lines that follow the current page
     */
    public List<String> createSubText(List<String> texts) {
        List<String> subStrList = new ArrayList<String>();
        // Lines before mPageLineNum belong to the current page. Null entries are dropped.
        for (int j = mPageLineNum; j < texts.size(); j++) {
            String mString = texts.get(j);
            if (null != mString) {
                subStrList.add(mString);
            }
        }
        return subStrList;
    }

    /**
     * Splits the string into lines that fit the page width
     */
    public List<String> splitIntoLines(String mStrText) {
        List<String> mText = new ArrayList<String>();
        // Width minus both side margins. For A4 portrait this is 595 - 2 * 54.1, about 486.8.
        float width = (float) (paperBgWidth - paperBgWidth / 11 * 2);// Set the page width
        int w = 0;
        int istart = 0;
        int count = mStrText.length();
        for (int i = 0; i < count; i++) {
            char ch = mStrText.charAt(i);
            float[] widths = new float[1];
            String str = String.valueOf(ch);
            mPaint.getTextWidths(str, widths);
            // A newline ends the line and is not included in it.
            if (ch == '\n') {
                mRealLine += 1;
                mText.add(mStrText.substring(istart, i));
                istart = i + 1;
                w = 0;
            } else {
                // Each character width is rounded up, so the running width errs on the wide side.
                w += (int) Math.ceil(widths[0]);
                // The overflowing character is not added. i-- makes the loop measure it again as
                // the first character of the next line.
                if (w > width) {
                    mRealLine += 1;
                    mText.add(mStrText.substring(istart, i));
                    istart = i;
                    i--;
                    w = 0;
                } else if (i == (count - 1)) {
                    mRealLine += 1;
                    mText.add(mStrText.substring(istart, count));
                }
            }
        }
        return mText;
    }

    /**
     * Kinds 0, 1 and 2 give sizes 16, 20 and 24. Any other kind falls back to 20.
     */
    private void getTextSize(int size) {
        switch (size) {
        case 0:
            textSize = 16;// 小
            break;
        case 1:
            textSize = 20;// 中
            break;
        case 2:
            textSize = 24;// 大
            break;
        default:
            textSize = 20;// 默认中
            break;
        }
    }

    /**
     * Sizes are in points (1/72 inch) for portrait. Unknown types fall back to A4.
     */
    private void getWidthAndHeight(int mPaperType) {
        switch (mPaperType) {
        case 0:// A4
            paperBgWidth = 595;// 页面宽度
            paperBgHeight = 842;// 页面高度
            break;
        case 1:// A5
            paperBgWidth = 420.5F;// 页面宽度
            paperBgHeight = 595;// 页面高度
            break;
        case 2:// A3
            paperBgWidth = 842;// 页面宽度
            paperBgHeight = 1191;// 页面高度
            break;
        case 3:// B4(JIS)
            paperBgWidth = 729;// 页面宽度
            paperBgHeight = 1032;// 页面高度
            break;
        case 4:// B5(JIS)
            paperBgWidth = 516;// 页面宽度
            paperBgHeight = 729;// 页面高度
            break;
        case 5:// Statement(140*216)
            paperBgWidth = 396;// 页面宽度
            paperBgHeight = 612;// 页面高度
            break;
        case 6:// Letter(216*279)
            paperBgWidth = 612;// 页面宽度
            paperBgHeight = 791;// 页面高度
            break;
        case 7:// Ledger(279*432)
            paperBgWidth = 791;// 页面宽度
            paperBgHeight = 1224;// 页面高度
            break;
        case 8:// Legal(216*356)
            paperBgWidth = 612;// 页面宽度
            paperBgHeight = 1009;// 页面高度
            break;
        default:// 默认A4
            paperBgWidth = 595;// 页面宽度
            paperBgHeight = 842;// 页面高度
            break;
        }
        // Must follow the switch so that landscape swaps the chosen size.
        if (orientation == 1) {// 横向处理
            float temp = paperBgWidth;
            paperBgWidth = paperBgHeight;
            paperBgHeight = temp;
        }
    }
}
