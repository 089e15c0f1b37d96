/*
 * Wraps PDFData to answer questions about a PDF file path: its page count, page sizes, rendered
 * page bitmaps, whether it can be printed and whether it needs a password. Each query creates its
 * own PDFData, opens the file, authenticates with the stored password when the document asks for
 * one, reads the answer, and destroys the PDFData before returning. The singleton holds the
 * password given to setPassword and a list of the PDFData objects that are open at the moment.
 * getPdfInfo is built from getPageNum and getPointF. Failures are caught and turned into fallback
 * results such as one page, null or false.
 */
package com.velralio.smartprint.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.text.TextUtils;

import com.velralio.smartprint.pdf.PDFData;
import com.velralio.smartprint.widget.PdfInfo;
import com.velralio.smartprint.widget.PreviewBitmap;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfFileUtil {
    private static final Logger logger = LoggerFactory.getLogger(PdfFileUtil.class);

    /**
     * Created lazily by getInstance. Because mPassword lives on this single instance, a password
     * set once applies to every later query.
     */
    private static PdfFileUtil mInstance = null;
    /**
     * Holds each PDFData from loadPdfData until removePdfData destroys it and drops it. Both
     * methods are synchronized on the instance, so changes to the list from different threads do
     * not interleave.
     */
    private ArrayList<PDFData> pdfDataList;
    /**
     * Null means no password has been set, and then any document that needs one fails
     * authentication.
     */
    private String mPassword = null;

    /**
     * Selects the render scale in createBitmap. PRINT has no case in that switch, so it keeps
     * scale 1.
     */
    public enum ImageType {
        PREVIEW,
        THUMBNAIL,
        PRINT
    }

    private PdfFileUtil() {
        pdfDataList = new ArrayList<PDFData>();
    }

    /**
     * new an PdfFileUtil with SingeTon.
     *
     * @return PdfFileUtil instance
     */
    public static synchronized PdfFileUtil getInstance() {
        logger.trace("getInstance() - start");
        if (mInstance == null) {
            mInstance = new PdfFileUtil();
        }
        logger.trace("getInstance() - end");
        return mInstance;
    }

    /**
     * Static, so it never uses the stored password. Any exception or error leaves the result
     * false, and the PDFData is destroyed in every case.
     */
    public static boolean isPrintable(String pdfFilePath, Context context){
        PDFData pdfData = new PDFData(context);
        boolean isPrintalbe = false;

        try{
            pdfData.openfile(pdfFilePath);
            isPrintalbe = pdfData.isPrintable();
        }catch(Exception e){
        }catch(Error e){
        }

        pdfData.onDestroy();
        return isPrintalbe;
    }

    /**
     * Registers the new PDFData in pdfDataList. Every caller pairs this with removePdfData in a
     * finally block, so entries do not pile up after failures.
     */
    private synchronized PDFData loadPdfData(Context context) {
        logger.trace("loadPdfData(Context) - start");
        PDFData pdfData = new PDFData(context);
        pdfDataList.add(pdfData);
        logger.trace("loadPdfData(Context) - end");
        return pdfData;
    }

    private synchronized void removePdfData(PDFData pdfData) {
        logger.trace("removePdfData(PDFData) - start");
        // Destroys the object before dropping it from the list, so it is released even though
        // nothing refers to it afterwards.
        pdfData.onDestroy();
        pdfDataList.remove(pdfData);
        logger.trace("removePdfData(PDFData) - end");
    }

    /**
     * to get pdf page number.
     *
     * @param pdfFilePath the pdf file path
     * @return pdf page number
     */
    //return page num, and if error return 1.
    public int getPageNum(String pdfFilePath, Context context) {
        logger.trace("getPageNum(String, Context) - start");
        // Starts at 1 so that a failure before countpages still reports a single page.
        int pageNum = 1;
        PDFData pdfData = null;
        try{
            pdfData = loadPdfData(context);

            pdfData.openfile(pdfFilePath);

            // Returning from inside the try still runs the finally block, so the PDFData is
            // released even when authentication fails.
            if(!authenticatePassword(pdfData)){
                return 1;
            }

            pageNum = pdfData.countpages();
        }catch(Exception e){
            logger.warn("getPageNum(String, Context)", e);
            pageNum = 1;
        }catch(Error e){
            logger.warn("getPageNum(String, Context)", e);
            pageNum = 1;
        }finally{
            if(pdfData != null){
                removePdfData(pdfData);
            }
        }
        logger.trace("getPageNum(String, Context) - end");
        return pageNum;
    }

    /**
     * to get the page size.
     *
     * @param pdfFilePath the pdf file path
     * @return page size, or null if any error occurs
     */
    public PointF getPointF(String pdfFilePath, int pageNo, Context context) {
        logger.trace("getPointF(String, Context) - start");

        PointF pointF = null;
        PDFData pdfData = null;
        try{
            pdfData = loadPdfData(context);

            pdfData.openfile(pdfFilePath);

            if(!authenticatePassword(pdfData)){
                return null;
            }

            // Runs countpages before asking for the page size, as createBitmap also does. Its
            // return value is not used here.
            pdfData.countpages();
            pointF = pdfData.getPageSize(pageNo);
        }catch(Exception e){
            logger.warn("getXRotate(String, Context)", e);
            pointF = null;
        }catch(Error e){
            logger.warn("getXRotate(String, Context)", e);
            pointF = null;
        }finally{
            if(pdfData != null){
                removePdfData(pdfData);
            }
        }
        logger.trace("getXRotate(String, Context) - end");
        return pointF;
    }

    /**
     * to create pdf bitmap.
     *
     * @param pdfFilePath the pdf file path.
     * @return null if any error occurs, or return bitmap of the page.
     */
    public Bitmap createBitmap(String pdfFilePath, ImageType imageType, int pageNo, Context context) {
        logger.trace("createBitmap(String, ImageType, Context) - start");
        Bitmap bitmap = null;
        PDFData pdfData = null;
        try{
            pdfData = loadPdfData(context);

            pdfData.openfile(pdfFilePath);

            if(!authenticatePassword(pdfData)){
                return null;
            }

            pdfData.countpages();
            PointF pageSize = pdfData.getPageSize(pageNo);

            // Scale 1 renders the page at its own size. PREVIEW and THUMBNAIL replace it with a
            // factor computed from the page dimensions.
            float scale = 1;
            switch (imageType){
                case PREVIEW:
                    scale = PreviewBitmap.getScale((int)pageSize.x, (int)pageSize.y);
                    break;
                case THUMBNAIL:
                    scale = ThumbnailUtil.getInstance().getScale((int)pageSize.x, (int)pageSize.y, context);
                    break;
            }

            // When drawPage returns null, the loop retries at a smaller scale, stepping down by
            // 0.1 until a bitmap comes back or the scale is no longer positive. For example, a 600
            // by 800 page that fails at scale 1 is tried next at about 540 by 720, then at 480 by
            // 640.
            do {
                bitmap = pdfData.drawPage(pageNo, (int)(pageSize.x * scale), (int)(pageSize.y * scale), 0, 0, (int)(pageSize.x * scale), (int)(pageSize.y * scale));
                scale -= 0.1;
            }while(0 < scale && bitmap == null);
        }catch(Exception e){
            logger.warn("createBitmap(String, ImageType, Context)", e);
        }catch (Error e){
            logger.warn("createBitmap(String, ImageType, Context)", e);
        }finally{
            if(pdfData != null){
                removePdfData(pdfData);
            }
        }
        logger.trace("createBitmap(String, ImageType, Context) - end");
        return bitmap;
    }

    /**
     * Opens the file once for the count and once more for each page's size. Pages are numbered
     * from 1. A page gets orientation 0 (landscape) when its width exceeds its height and 1
     * otherwise, so square pages count as portrait. A page whose size comes back null makes
     * pointF.x throw, and the catch then returns null for the whole info.
     */
    public PdfInfo getPdfInfo(String fileName, Context context){
        logger.trace("getPDFInfo() - start");
        PdfInfo pdfInfo = new PdfInfo();

        try{
            // getPageNum answers 1 on failure, so an unreadable file still gets one pass through
            // the loop. Its null size then ends in the catch.
            long pageNum = getPageNum(fileName, context);
            pdfInfo.setPages((int) pageNum);
            logger.info("PageNum: " + pageNum);
            PointF pointF;
            for (int i = 0; i < pageNum; i++) {
                pointF = getPointF(fileName, i, context);
                if (pointF.x > pointF.y) {
                    pdfInfo.setOrientation(i + 1, 0);
                    logger.info("Page{} Orientation: LANDSCAPE", i);
                } else {
                    pdfInfo.setOrientation(i + 1, 1);
                    logger.info("Page{} Orientation: PORTRAIT", i);
                }
            }

            // Copies the current stored password into the result. It may be null.
            pdfInfo.setPassword(mPassword);
        }catch(Exception e){
            logger.warn("getPDFInfo()", e);
            e.printStackTrace();
            return null;
        }

        logger.trace("getPDFInfo() - end");

        return pdfInfo;
    }

    /**
     * Like isPrintable, this builds its own PDFData outside pdfDataList and reports false when the
     * file cannot be opened.
     */
    public boolean isNeedPassword(String pdfFilePath, Context context){
        PDFData pdfData = new PDFData(context);
        boolean isNeedPassword = false;

        try{
            pdfData.openfile(pdfFilePath);
            isNeedPassword = pdfData.isNeedPassword();
        }catch (Exception e){
        }catch (Error e){
        }

        pdfData.onDestroy();
        return isNeedPassword;
    }

    /**
     * True only when the document needs a password and the stored one is accepted. A document
     * without a password gives false here, while the private overload gives true for it.
     */
    public boolean authenticatePassword(String pdfFilePath, Context context){
        boolean isSuccess = false;
        PDFData pdfData = new PDFData(context);

        try{
            pdfData.openfile(pdfFilePath);
            if(pdfData.isNeedPassword()){
                if(mPassword != null){
                    isSuccess = pdfData.authenticatePassword(mPassword);
                }
            }
        }catch (Exception e){
        }catch (Error e){
        }

        pdfData.onDestroy();
        return isSuccess;
    }

    /**
     * Runs right after openfile in each query. A document without a password passes. One that
     * needs a password passes only if mPassword is set and accepted.
     */
    private boolean authenticatePassword(PDFData pdfData){
        if(!pdfData.isNeedPassword()){
            return true;
        }
        if(mPassword == null){
            return false;
        }
        return pdfData.authenticatePassword(mPassword);
    }

    public void setPassword(String password){
        mPassword = password;
    }

    public boolean isPDF(String filePath) {
        // The check goes by the name alone and never reads the file. Upper-casing lets ".pdf" and
        // ".Pdf" match, and a null or empty path gives false.
        if (TextUtils.isEmpty(filePath) || !filePath.toUpperCase().endsWith(".PDF")) {
            return false;
        }
        return true;
    }
}
