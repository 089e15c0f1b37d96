/*
 * Sends a print job to a network printer as raw data. Settings are gathered into a PdlInfo,
 * documents are converted by the native PdlConverter, and each converted file is streamed over a
 * socket to port 9100 of the device. start runs its setup in a fixed order (network and directory
 * checks, converter init, PdlInfo, callback, socket) and then starts conversion, with each result
 * coming back through onConverted. onConverted queues one PrintTask thread per accepted result;
 * the threads are chained so each waits for the previous one, and they share the counters and
 * socket stream under waitLock. The task that sends the last file, or that carries a cancel-coded
 * result, frees the converter, closes the socket and then finishes or stops the job.
 */
package com.velralio.smartprint.print;

import android.content.SharedPreferences;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;
import com.velralio.smartprint.setting.HomeSetting;
import com.velralio.smartprint.setting.PrintPreviewSetting;
import com.velralio.smartprint.util.AppInfoUtil;
import com.velralio.smartprint.util.LocaleUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own ConvertListener, so the converter's results come back to onConverted on this
 * instance.
 */
public class RpcsrPrintJob extends PrintJob implements ConvertListener
{
    private static final Logger logger = LoggerFactory.getLogger(RpcsrPrintJob.class);
    /**
     * Read from the homePrefs preferences in start and used there only to fetch isPrnSaved.
     */
    private SharedPreferences settingPrefs;
    /** 
    * @Fields mSocket : socket connect
    */
    protected Socket mSocket = null;
    /** 
    * @Fields copies : print number of copier
    */
    protected int copies = 1;
    /** 
    * @Fields flag :identify whether perform store or not
    */
    boolean flag = false;
    /**
     * Running total of bytes written to the printer across all files and repeated copies; it is
     * updated only under waitLock.
     */
    private long readed = 0;
    /**
     * Zero-length array used purely as a monitor shared by onConverted and every PrintTask, so
     * that result counting, path recording and socket writes do not interleave.
     */
    private byte[] waitLock = new byte[0];
    /**
     * Paths of every accepted converted file in arrival order; the last PrintTask replays this
     * list for each extra copy.
     */
    private ArrayList<String> prnPaths = null;
    
    public RpcsrPrintJob(JobMonitor monitor, String[] files, DeviceInfo info)
    {
        super(monitor, files, info);
        prnPaths = new ArrayList<String>();
    }

    @Override
    public void start()
    {
        logger.trace("start() - start");

        super.start();

        // A network failure stops with code 0, the same code used when the socket cannot be
        // opened; directory failures use code 1.
        if (!checkNetwork()){
            stop(0);
            logger.trace("start() - end");
            return;
        }
        
        if(isJobCancel){
            finish();   //生成した一時ファイルの削除の観点で
            logger.trace("start() - end");
            return;
        }
        
        if(!createLocalDirectories()) {
            stop(1);
            logger.trace("start() - end");
            return;
        }
        
        // Until this line flag is false, so the earlier stop calls always delete the local
        // directories; once isPrnSaved is true, later stop and finish calls keep them so the
        // converted files stay on disk.
        settingPrefs = MyApplication.getInstance().getSharedPreferences("homePrefs",0);
        flag = settingPrefs.getBoolean("isPrnSaved", false);
        
        if(isJobCancel){
            finish();//生成した一時ファイルの削除の観点で
            logger.trace("start() - end");
            return;
        }
        
        // The converter is initialised before the callback is registered and conversion starts.
        // The second path is the native library directory reported by AppInfoUtil.
        PdlConverter.init("/data/data/com.velralio.smartprint/lib", AppInfoUtil.getNativeLibraryDir());
        
        //init pdlinfo
        PdlInfo pdlInfo = initPdlInfo();
        
        PdlConverter.setCallback(this);
        logger.info("pdl :" + deviceInfo.pdl);
        
        // The socket is opened before conversion starts so every PrintTask can write to
        // mOutputStream. On failure, the converter initialised above is freed and the job stops
        // with code 0.
        try {
            initSocket();
        } catch (UnknownHostException e) {
            logger.warn("start()", e);
            PdlConverter.free();
            stop(0);
            e.printStackTrace();
            return;
        } catch (IOException e) {
            logger.warn("start()", e);
            PdlConverter.free();
            stop(0);
            e.printStackTrace();
            return;
        }
        
        // A cancel at this point uses stop rather than finish, because stop also closes the now
        // open socket and frees the converter.
        if(isJobCancel){
            stop(1);
        } else {
            // Each conversion result is delivered to onConverted, which hands the sending to
            // PrintTask threads.
            startConvert(deviceInfo.pdl, files, prnDirPath, getUuid(), privateDirPath, workingDirPath, pdlInfo);
        }
        logger.trace("start() - end");
    }

    @Override
    public void stop(int errorCode)
    {
        logger.trace("stop(int) - start");
        super.stop(errorCode);
        try {
            stopSocket();
        } catch (IOException e) {
            logger.warn("stop(int)", e);
            e.printStackTrace();
        }
        PdlConverter.free();
        if (!flag) deleteLocalDirectories();
        logger.trace("stop(int) - end");
    }

    @Override
    public void finish()
    {
        // Leaves the socket and converter alone: the last PrintTask closes them before calling
        // this, and the cancel paths in start call it before any socket exists.
        logger.trace("finish() - start");
        super.finish();
        if (!flag) deleteLocalDirectories();
        logger.trace("finish() - end");
    }
    
    @Override
    public void onConverted(ConvertResult result)
    {
        logger.trace("onConverted(ConvertResult) - start");
        logger.info("prnNum = " + prnNum);
        // Holding waitLock makes prnNum, prnPaths and lastPrintThread change in one step per
        // result. Because a PrintTask needs the same lock, a task can only send once the callback
        // that created it has released the lock.
        synchronized(waitLock){
            prnNum++;
            
            /*
             * Check the cancel flag before handling the result.
             */
            if(isJobCancel)
            {
                // Every result seen while the job is cancelled passes 1 to the converter's cancel
                // setter, not only the first.
                PdlConverter.setIsCancle(1);
                /*
                 * Only the first converted result stops the task after a cancel.
                 */
                if(prnNum == 1)
                {
                    stop(1);
                    this.isJobCancelDone = true;
                    return;
                }
            }
            
            int resultCode = result.getErrorCode();
            logger.info("resultCode :" + resultCode);

            // Codes 0 and 5 are both accepted. A code 5 result is still queued and sent, and its
            // PrintTask then ends the job even if fewer than files.length results were sent. Any
            // other code stops the job with code 1, and nothing is queued for that result.
            if (resultCode!=0 && 5!=resultCode){
                logger.info("convert failed, stop the task!");
                stop(1); 
            } else {
                String prnPath = result.getPrnPath();
                // The path is recorded before its task thread starts, so the copy replay in the
                // last task can include it.
                this.prnPaths.add(prnPath);
                // Each result is sent on its own thread, which first waits for the previous
                // result's thread to end and then for this lock.
                PrintTask task = new PrintTask(prnPath, resultCode);
                task.previous = lastPrintThread;
                lastPrintThread = new Thread(task);
                lastPrintThread.start();
            }
        }
        logger.trace("onConverted(ConvertResult) - end");
    }
    
    /**  
     * @Title: initPdlInfo
     * @Description: Init information which need to convert
     * @return PdlInfo
     */  
    protected PdlInfo initPdlInfo()
    {
        logger.trace("initPdlInfo(PdlInfo) - start");
        // Every value is read from the current preview and home settings at call time. The copies
        // field is also set here, so the repeat loop in PrintTask relies on this method running
        // first.
        PdlInfo pdlInfo = new PdlInfo();
        // set parameters to pdlinfo
        pdlInfo.setModelName(deviceInfo.name);
        PrintPreviewSetting previewSetting = new PrintPreviewSetting();
        // staple
        int staple = previewSetting.getStaple();
        pdlInfo.setStaple(staple);
        logger.info("staple : " + staple);
        // print type
        pdlInfo.setJobType(previewSetting.getJobType());
        // color
        pdlInfo.setColor(previewSetting.getPrintColor());
        logger.info("JobType : " + pdlInfo.getJobType());
        logger.info("Color : " + pdlInfo.getColor());
        // N-UP
        if(previewSetting.getLayout()==0){
            pdlInfo.setNup(1);
        } else {
            pdlInfo.setNup(2);
        }
        logger.info("Nup : " + pdlInfo.getNup());
        // tray
        pdlInfo.setTray(previewSetting.getTray());
        logger.info("Tray : " + pdlInfo.getTray());
        // paper size
        pdlInfo.setPaperSize(previewSetting.getPaperSize());
        logger.info("PaperSize : " + pdlInfo.getPaperSize());
        // copies
        copies = previewSetting.getCopies();
        logger.info("copies : " + copies);
        // orientation
        if(previewSetting.getOrientation()==0){
            pdlInfo.setOrientation(1);
            logger.info("Orientation : 1");
        } else {
            pdlInfo.setOrientation(0);
            logger.info("Orientation : 0");
        }
        
        // duplex
        if(previewSetting.getDuplex()==0){
            pdlInfo.setDuplex(0);
        } else {
            pdlInfo.setDuplex(1);
            // binding
            if(previewSetting.getDuplex()==1){
                pdlInfo.setBinding(0);
            } else {
                pdlInfo.setBinding(2);
            }
        }
        logger.info("Duplex : " + pdlInfo.getDuplex());
        
        HomeSetting mHomeSetting = new HomeSetting();
        //username and password
        pdlInfo.setUserName(mHomeSetting.getUser());
        // The password is set only for job type 1; for other job types it is left unset.
        if(previewSetting.getJobType()==1){
            pdlInfo.setPassword(mHomeSetting.getPassword());
         }
         // files must hold at least one entry because files[0] is read unconditionally, although
         // its name is used only for print job type 2.
         File file = new File(files[0]);
         // Job name: type 2 uses the first file's name, 0 the clipboard title string, 1 the
         // webpage job name, and any other type the fixed name SmartDevicePrint.
         int printJobType = PrintManager.getInstance().getPrintJobType();
         if(printJobType==2){
             pdlInfo.setJobName(file.getName());
         } else if(printJobType==0){
             pdlInfo.setJobName(MyApplication.getInstance().getString(R.string.CLIPBOARD_TITLE));
         } else if(printJobType==1){
             pdlInfo.setJobName(getWebpageJobName());
         }else{
             pdlInfo.setJobName("SmartDevicePrint");
         }
         PdlInfo.E_CHARSET charset;
         // The same charset is used for the host fields and, with authentication, for the auth
         // user name and password: Shift JIS for a Japanese locale, otherwise EUSTD.
         if(LocaleUtil.isLanguageJapanese()){
             charset = PdlInfo.E_CHARSET.eCHAR_CODE_SJIS;
         }else{
             charset = PdlInfo.E_CHARSET.eCHAR_CODE_EUSTD;
         }
         pdlInfo.setHostCharset(charset);
         pdlInfo.setHostName(decideHostName());
         pdlInfo.setHostLoginName(decideHostLoginName());         
         pdlInfo.setHostPrinterName(deviceInfo.name);
         
         // if the printer need to authentication
         if(mHomeSetting.getAuther()){
             pdlInfo.setAuthUserName(mHomeSetting.getLoginName());
             pdlInfo.setAuthUserNameCharset(charset);
             String pwd = PdlConverter.encryptPassword(mHomeSetting.getLoginPassword(), mHomeSetting.getLoginName(), "");
             pdlInfo.setAuthPassword(pwd);
             pdlInfo.setAuthPasswordCharset(charset);
             pdlInfo.setAuthEncryptSetting(2);
             pdlInfo.setAuthEncryptMethod(0);
         } else {
             pdlInfo.setUserCode(mHomeSetting.getUserCode());
         }
         logger.trace("initPdlInfo(PdlInfo) - end");
         return pdlInfo;
    }
    
    private void initSocket() throws UnknownHostException, IOException {
        logger.trace("initSocket() - start");
        // Port 9100 is the raw printing port. A read timeout of 0 means blocking reads never time
        // out, and the shown code only writes to this socket.
        mSocket = new Socket(ip, 9100);
        mSocket.setSoTimeout(0);
        mOutputStream = mSocket.getOutputStream();
        logger.trace("initSocket() - end");
    }
    
    /**
     * Number of PrintTasks that have entered the send section; it is compared with files.length to
     * find the last file.
     */
    private int sent = 0;
    /**
     * Null until initSocket runs; every PrintTask writes through this shared stream.
     */
    private OutputStream mOutputStream = null;
    /**
     * Thread of the most recently queued PrintTask, which the next task joins.
     */
    private Thread lastPrintThread = null;

    /**
     * Set when a PrintTask fails to read or send its file, so the job ends with an error.
     */
    private boolean sendFailed = false;
    
    private void stopSocket() throws IOException {
        logger.trace("stopSocket() - start");
        // The null checks let stop call this before initSocket has run, as happens when the
        // network or directory check in start fails.
        if (mOutputStream != null) mOutputStream.close();
        if (mSocket != null) mSocket.close();
        logger.trace("stopSocket() - end");
    }
    
    /**
     * Sends one converted file to the printer. resultState carries the converter code so that a
     * cancel-coded result can end the job.
     */
    class PrintTask implements Runnable{
        String methodName = "PrintTask";
        private String path;
        private int resultState;
        Thread previous = null;
        
        public PrintTask(String path, int resultState){
            this.path = path;
            this.resultState = resultState;
        }
        
        @Override
        public void run(){
            logger.trace("run() - start");
            // If the wait is interrupted, the interrupt flag is restored and the task goes on to
            // send without waiting any further.
            if (previous != null) {
                try {
                    previous.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            synchronized(waitLock){
                // sent counts tasks, not successful sends: it is incremented before the file is
                // opened, so a file that fails still counts toward files.length.
                sent++;
                FileInputStream inputStream = null;
                try {   
                        inputStream = new FileInputStream(path);
                        // Files are streamed in 4096-byte chunks (1024<<2), so a whole converted
                        // file never sits in memory.
                        byte[] buffer = new byte[1024<<2];
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            readed = readed + len;
                            mOutputStream.write(buffer, 0, len);
                        }
                        mOutputStream.flush();
                        inputStream.close();
                        
                       // repeat the print job by the copies setting
                       if(sent == files.length && copies > 1){
                           for(int j=0; j<copies-1; j++){
                               logger.info("repeat time : " + j + " ,sent : " +sent);
                               // A cancel between passes stops the job and skips the remaining
                               // passes, but the finally block below still runs its end-of-job
                               // cleanup.
                               if (isJobCancel) {
                                  stop(1);
                                  break;
                               }
                               for(int k=0; k<prnPaths.size(); k++)
                               {
                                   inputStream = new FileInputStream(prnPaths.get(k));
                                   while ((len = inputStream.read(buffer)) != -1) {
                                       readed = readed + len;
                                       mOutputStream.write(buffer, 0, len);
                                   mOutputStream.flush();
                               }
                               inputStream.close();
                               }
                           }
                       }
                } catch (FileNotFoundException e) {
                    // A missing file or another I/O error marks the job as failed; the remaining
                    // exceptions are only logged.
                    sendFailed = true;
                    logger.warn("run()", e);
                    e.printStackTrace();
                } catch (UnknownHostException e) {
                    logger.warn("run()", e);
                    e.printStackTrace();
                } catch (IOException e) {
                    sendFailed = true;
                    logger.warn("run()", e);
                    e.printStackTrace();
                } catch(Exception e) {
                    logger.warn("run()", e);
                    e.printStackTrace();
                } finally {
                    // Closes a stream left open when a read or write failed part way through.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            logger.warn("run()", e);
                        }
                    }
                    logger.info("sent : " + sent + ", files.length : " + files.length + ", resultState : " + resultState);
                    // The job ends here when every file has been sent or the converter reported
                    // code 5. The converter is freed and the socket closed; the job finishes, or
                    // stops when a send above failed.
                    if (sent == files.length || ConvertResult.CODE_PRINT_CANCLE == resultState) {
                        logger.info("the last file was sent : " + sent);
                        logger.info("should recycle the lib.");
                        PdlConverter.free();
                        try {
                            stopSocket();
                        } catch (IOException e) {
                            logger.warn("run()", e);
                            e.printStackTrace();
                        }
                        if (sendFailed) {
                            stop(1);
                        } else {
                            finish();
                        }
                    }
                }
            }
            logger.trace("run() - end");
        }
    }
}
