/*
 * Saves a response body to destDir/fileName on the network thread. Each chunk written posts a
 * progress update to the main thread. When breakPoint is set and the server sends a partial
 * response, the bytes are appended after the breakPoints bytes already on disk.
 */
package com.hm.library.http.okhttp.callback;

import com.hm.library.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Saves the response body to destDir/fileName, reporting progress; with breakPoint the body is
 * appended to the part already downloaded (breakPoints bytes).
 */
public abstract class FileCallBack extends Callback<File> {
    private final String destDir;
    private final String fileName;
    private final boolean breakPoint;
    private final long breakPoints;

    public FileCallBack(String destDir, String fileName, boolean breakPoint, long breakPoints) {
        this.destDir = destDir;
        this.fileName = fileName;
        this.breakPoint = breakPoint;
        this.breakPoints = breakPoints;
    }

    @Override
    public File parseNetworkResponse(Response response, final int id) throws Exception {
        ResponseBody body = response.body();
        if (body == null) return null;
        // Appending happens only on a 206 Partial Content answer. Any other code rewrites the file
        // from the start, with progress counted from zero.
        boolean append = breakPoint && response.code() == 206;
        long done = append ? breakPoints : 0;
        // An unknown length (-1) stays -1 and no progress is reported. Example: breakPoints 1000
        // and contentLength 4000 give a total of 5000, so after 500 new bytes the progress is
        // 1500/5000 = 0.3.
        final long total = body.contentLength() < 0 ? -1 : body.contentLength() + done;
        File dir = new File(destDir);
        // Missing parent directories are created before the file is opened.
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, fileName);
        byte[] buf = new byte[8192];
        try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(file, append)) {
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                done += len;
                if (total > 0) {
                    final float progress = done * 1.0f / total;
                    OkHttpUtils.runOnMain(() -> inProgress(progress, total, id));
                }
            }
        }
        return file;
    }
}
