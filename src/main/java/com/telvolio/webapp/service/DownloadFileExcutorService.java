/*
 * Android started service that downloads files over HTTP GET, one at a time on a single-thread
 * executor, into a folder named after the package on external storage. onStartCommand reads either
 * a URL list or one FileInfo from the intent extras, raises downloadCount for each file and queues
 * a DownloadTask. Each task writes the response body in 10 KB chunks and posts start, progress and
 * finish messages to a Handler, which drives a progress notification through NotifyUtil. Each task
 * also posts a success or failure status on the default EventBus. The task that brings the count
 * to zero shuts the executor down, and download builds a new one if more work arrives.
 */
package com.telvolio.webapp.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.telvolio.kavavnp.R;
import com.telvolio.webapp.modes.EventBusMessage;
import com.telvolio.webapp.modes.FileInfo;
import com.telvolio.webapp.utils.NotifyUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadFileExcutorService extends Service {
    private NotifyUtil notifyUtil;

    /**
     * Starts at 0 and is raised before each task is built, so tasks get ids 1, 2, 3 and so on;
     * NotifyUtil receives the starting value 0 in onCreate.
     */
    private int notify_id;
    /**
     * Request code shared by every notification PendingIntent this service instance creates.
     */
    private int requestCode = (int) SystemClock.uptimeMillis();

    private ExecutorService executorService;
    /**
     * Number of downloads queued but not yet finished; onStartCommand raises it before queuing and
     * each task lowers it in its finally block.
     */
    AtomicInteger downloadCount = new AtomicInteger();
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notifyUtil = new NotifyUtil(this, notify_id);
        // A single thread, so downloads run strictly one after another in queue order.
        executorService = Executors.newSingleThreadExecutor();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued tasks and interrupts the running one.
        executorService.shutdownNow();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle = intent.getExtras();
        int type = bundle.getInt("type");
//        type 1: list of urls, type 2: a single FileInfo
        switch (type) {
            // Each URL is counted before it is queued, so the count is above zero while later URLs
            // wait and an earlier task finishing does not shut the executor down.
            case 1:
                List<String> urls = bundle.getStringArrayList("urls");
                for (String urStr : urls
                        ) {
                    downloadCount.addAndGet(1);
                    download(urStr);
                }
                break;
            case 2:
                FileInfo fileInfo = bundle.getParcelable("fileInfo");
                    downloadCount.addAndGet(1);
                   download(fileInfo.getFileUrl());
                break;
        }
        // Compatibility form of START_STICKY: the system may recreate the service after killing
        // it, but onStartCommand is not guaranteed to be called again.
        return START_STICKY_COMPATIBILITY;
    }

    private void download(String url) {
        String fileName = url.substring(url.lastIndexOf("/"));
        download(url, Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator
                        + getPackageName()
                ,
                fileName);

    }
    /**
     * Same directory as the overload above, but the caller picks the file name.
     */
    private void download(String url,String fileName) {
        download(url, Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator
                        + getPackageName()
                ,
                fileName);

    }
    private void download(String url, String fileSavePath, String fileSaveName) {
        // Raised before the task is built, so each task stores a distinct id.
        notify_id++;
        DownloadTask downloadTask = new DownloadTask(url, fileSavePath, fileSaveName, notify_id);
        // The last finishing task shuts the executor down, so a fresh single-thread executor is
        // made here before more work is queued.
        if (executorService.isShutdown()) {
            executorService= Executors.newSingleThreadExecutor();
        }
        executorService.execute(downloadTask);
    }

    class DownloadTask implements Runnable {

        String fileUrl;
        String fileSavePath;
        String fileSaveName;
        int id;

        public DownloadTask(String fileUrl, String fileSavePath, String fileSaveName, int id) {
            this.fileUrl = fileUrl;
            this.fileSavePath = fileSavePath;
            this.fileSaveName = fileSaveName;
            this.id = id;
        }


        @Override
        public void run() {
            // Start as null so that finally closes only what was actually opened.
            HttpURLConnection connection = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(fileUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Fails after 10 s spent connecting or 5 s without data, raising an IOException
                // that the catch below handles.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(5000);
                // Only a 200 response is downloaded; any other code goes straight to finally with
                // no status event and no notification.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = connection.getInputStream();
                    // Total bytes from the Content-Length header, used below as the denominator
                    // for percent progress.
                    int totalcount = connection.getContentLength();
                    File dirFile = new File(fileSavePath);
                    if (!dirFile.exists())
                        dirFile.mkdir();
                    File file = new File(dirFile, fileSaveName);
                    fos = new FileOutputStream(file);
                    Message start = handler.obtainMessage();
                    start.arg1 = 0;
                    // Carries "text,directory"; the handler splits on the comma to get the display
                    // text and the directory for the notification intent.
                    start.obj = "正在下载-" + fileSaveName + ","+dirFile;
                    handler.sendMessage(start);
                    byte[] b = new byte[1024 * 10];
                    int count = 0;
                    int len;
                    int precount = 0;
                    while ((len = is.read(b)) != -1) {
                        fos.write(b, 0, len);
                        count = count + len;
                        // Long arithmetic keeps count * 100 from overflowing int past about 21 MB.
                        // For example, 5 MB of 20 MB gives 5242880 * 100 / 20971520 = 25.
                        int currentcount = (int) (count * 100L / totalcount);
                        // Posts only when the whole percent rises or reaches 100, so progress goes
                        // out about once per percent rather than once per 10 KB chunk.
                        if (currentcount > precount || currentcount == 100) {
                            precount = currentcount;
                            // Sets what to 0, arg1 to 1 and arg2 to the percent; arg1 1 selects
                            // the handler's progress case.
                            Message msg = handler.obtainMessage(0, 1, precount);
                            handler.sendMessage(msg);
                        }
                    }
                    fos.flush();
                    Message msg = handler.obtainMessage();
                    // arg1 2 selects the handler's finished case; this message is handled 300 ms
                    // after posting.
                    msg.arg1 = 2;
                    handler.sendMessageDelayed(msg,300);
                    // Status 1 reports success to EventBus subscribers, with the URL as the
                    // payload.
                    sendDownloadStatus(1,fileUrl);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                sendDownloadStatus(0,fileUrl);
            } catch (IOException e) {
                e.printStackTrace();
                // Every message posted here uses what 0, so this clears all start and progress
                // messages still queued for the notification.
                handler.removeMessages(0);
                Message msg = handler.obtainMessage();
                msg.arg2 = 2;
                handler.sendMessage(msg);
                sendDownloadStatus(0,fileUrl);
            } finally {
                try {
                    if (fos != null)
                        fos.close();
                    if (is != null)
                        is.close();
                    if (connection != null)
                        connection.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs after success and failure alike, so every counted download is uncounted
                // exactly once.
                downloadCount.addAndGet(-1);
                // Only the last task shuts down; shutdown lets a task queued meanwhile finish.
                if (downloadCount.get()<=0)
                    executorService.shutdown();
            }
        }

    }

    /**
     * The calls above pass 1 for success and 0 for failure; flag1 "js_download" tags the event and
     * the object is the URL.
     */
    private void sendDownloadStatus(int status, String url) {

        EventBusMessage message = new EventBusMessage();
        message.flag1 = "js_download";
        message.flage2 = status;
        message.setObject(url);
        EventBus.getDefault().post(message);
    }
    // arg1: 0 = download started, 1 = progress update, 2 = download finished
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case 0:
                    // For a start message obj is "text,directory", as built in run.
                    String displayText = (String) msg.obj;
                    if (!TextUtils.isEmpty(displayText)) {

                        String[] words = displayText.split(",");
                        // The part before the comma, "正在下载-" plus the file name, becomes the
                        // notification text.
                        displayText = words[0];
                        int len = displayText.length();
                        // Over 40 characters, the text keeps its first 30, then "....." and the
                        // part from the last dot, if any. A 45-character name ending ".apk" becomes
                        // 39 characters.
                        if (len > 40) {
                            int end = displayText.lastIndexOf(".");
                            displayText = displayText.substring(0, 30) + "....." + displayText.substring(end < 0 ? len : end);
                        }
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        // The part after the comma is the save directory, parsed as the Uri of the
                        // content intent the notification opens.
                        intent.setDataAndType(Uri.parse(words[1]), "*/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // The start message leaves arg2 at 0, so the bar begins at zero.
                        notifyUtil.notify_progress(resultPendingIntent, R.mipmap.ic_launcher, "您有一条新通知", displayText, "正在下载中", false, false, false, msg.arg2);
                    }

                    break;
                case 1:
                    // Shows the percent from arg2 against a maximum of 100.
                    notifyUtil.notify_progress(100, msg.arg2, false);
                    break;
                case 2:
                    // Replaces the progress bar with a completion message once the finished
                    // message arrives.
                    notifyUtil.notify_progress_ok("下载完成");
                    Log.e("tag", "完成了 : ");
                    break;

            }

        }
    };

}
