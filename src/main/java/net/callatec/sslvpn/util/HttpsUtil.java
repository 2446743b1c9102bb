/*
 * Posts one file as a single multipart/form-data part named file, streaming it in 4 KB chunks
 * between a part header and the closing boundary. Any status other than 200 raises an IOException
 * with the status and message, and the file stream and connection are released in every case. The
 * connection comes from URL.openConnection, so the scheme of urlPath decides whether HTTPS is
 * used.
 */
package net.callatec.sslvpn.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a file to the gateway over HTTPS as a multipart form post. A file that isn't there is
 * skipped.
 */
public class HttpsUtil {

    /**
     * The same constant appears in the Content-Type header, the part header and the tail, and it
     * must not occur in the file's bytes.
     */
    private static final String BOUNDARY = "----SSLVPNUploadBoundary";

    public void uploadFile(String urlPath, String filePath) throws IOException {
        File file = new File(filePath);
        // A missing path or a directory returns quietly, with no request made.
        if (!file.isFile()) {
            return;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(urlPath).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        // For a file named a.log the part header reads filename="a.log"; the name goes in as is.
        String head = "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n";
        // The leading CRLF ends the file content, and the trailing "--" marks the last part.
        String tail = "\r\n--" + BOUNDARY + "--\r\n";
        InputStream in = new FileInputStream(file);
        try {
            // No fixed length or chunked mode is set, so HttpURLConnection buffers the whole body
            // before sending it.
            OutputStream out = conn.getOutputStream();
            out.write(head.getBytes("UTF-8"));
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.write(tail.getBytes("UTF-8"));
            out.flush();
            // Sends the buffered request and waits for the reply, up to the read timeout.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("upload refused: " + status + " " + conn.getResponseMessage());
            }
        } finally {
            in.close();
            conn.disconnect();
        }
    }
}
