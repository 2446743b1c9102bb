/*
 * Downloads one HTTP resource to a file, reports percentage progress through a listener and
 * returns DOWNLOAD_SUCESS or DOWNLOAD_FAILED. doGet opens the connection and picks a directory and
 * file name when the caller passes null. It then streams the body to disk in 1024-byte reads and
 * records the target in the public downloadFile field. The call blocks until the transfer ends,
 * and downloadFile is per instance and overwritten by each call.
 */
package net.callatec.sslvpn.Utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.example.sslvpn_android_client.R;
import com.example.sslvpn_android_sdk.LogTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.callatec.sslvpn.util.FileUtil;

public class HttpUtils {

    private static String TAG = "HttpUtils";
    private static final int BUFFER_SIZE = 1024;

    public final static int DOWNLOAD_SUCESS = 20000;
    public final static int DOWNLOAD_FAILED = 20001;

    /**
     * Set only once the target path is known; it keeps the last value, even after a failed
     * transfer, so check the return code before using it.
     */
    public File downloadFile = null;

    public int doGet(Context context, String urlPath, String savePath, String name, HttpUtilListener httpUtilListener) {
        InputStream is = null;
        OutputStream os = null;
        HttpURLConnection conn = null;
        int fileSize = 0;
        int downLoadFlag = 0;

        // A null listener is swapped for one that ignores every call, so the read loop can call
        // onProgressUpdate without null checks.
        if (httpUtilListener == null) {
            httpUtilListener = new HttpUtilListener() {
                @Override
                public void onPreExecute() {

                }

                @Override
                public void onProgressUpdate(int values) {

                }

                @Override
                public void onPostExecute(int nowSize) {

                }
            };
        }

        try {
            URL url = new URL(urlPath);
            conn = (HttpURLConnection) url.openConnection();
            // Connecting and each read give up after 5 seconds; a timeout surfaces as an exception
            // and ends in DOWNLOAD_FAILED.
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.connect();
            // Any status other than 200 logs and returns DOWNLOAD_FAILED at once; the finally
            // block still disconnects.
            if (conn.getResponseCode() == 200) {
                fileSize = conn.getContentLength();
                if (savePath == null) {
                    // The external downloads directory is used only if external storage is
                    // available with at least fileSize bytes free; otherwise a folder named after
                    // app_name under the internal files directory is used.
                    if (FileUtil.isSDCardAvailable() && FileUtil.getSDCardAvalibleSize() >= fileSize) {
                        savePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "";
                    } else {
                        savePath = context.getFilesDir() + File.separator + context.getString(R.string.app_name);
                    }
                }
                if (name == null) {
                    name = conn.getHeaderField("Content-Disposition");
                    if (name != null) {
                        // filename="x.apk" or filename=x.apk; without one the default name is used
                        int at = name.indexOf("filename=");
                        // The 9 skips the filename= prefix: attachment; filename="a.apk"; size=5
                        // yields a.apk.
                        name = at < 0 ? null : name.substring(at + 9).split(";")[0].replace("\"", "").trim();
                    }
                    if (name != null) {
                        // Keep only the file name so the header cannot point outside savePath
                        name = new File(name).getName();
                    }
                    if (name == null) {
                        name = "sslvpn_android_client.apk";
                    }
                }
                is = conn.getInputStream();
                FileUtil.createDir(savePath);
                downloadFile = new File(savePath, name);
                FileUtil.createFile(downloadFile.getPath());
                os = new FileOutputStream(downloadFile);
                int readLength = -1;
                byte[] bs = new byte[BUFFER_SIZE];
                int totalReadLength = 0;
                while ((readLength = is.read(bs)) != -1) {
                    totalReadLength += readLength;
                    // Unknown content length (-1, as with a chunked body): no progress to show
                    if (fileSize > 0) {
                        // Multiplying as long avoids int overflow, since 50,000,000 bytes read
                        // times 100 exceeds the int range. Example: 512 of 2048 bytes gives 25.
                        int progress = (int) (totalReadLength * 100L / fileSize);
                        httpUtilListener.onProgressUpdate(progress);
                    }
                    os.write(bs, 0, readLength);
                }
                // Reached only after the whole stream is read; an exception during the read leaves
                // the flag 0 and any partly written file on disk.
                downLoadFlag = 1;
            } else {
                LogTool.Log(Log.INFO, TAG, "请求失败");
                return DOWNLOAD_FAILED;
            }
        } catch (Exception e) {
            LogTool.printStackTrace(e);
            downLoadFlag = 0;
        } finally {
            try {
                if (os != null) os.close();
                if (is != null) is.close();
            } catch (Exception e) {
                LogTool.printStackTrace(e);
            }
            if (conn != null)
                conn.disconnect();
        }
        return downLoadFlag == 1 ? DOWNLOAD_SUCESS : DOWNLOAD_FAILED;
    }

    public interface HttpUtilListener {
        void onPreExecute();

        void onProgressUpdate(int values);

        void onPostExecute(int nowSize);
    }

}
