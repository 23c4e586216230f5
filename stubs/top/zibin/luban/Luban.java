// A stand-in for top.zibin.luban.Luban, written from the app's callers. launch() handles each path
// in order, at once: a file the filter accepts and that is larger than
// ignoreBy KB is decoded and written again as JPEG (PNG when focusAlpha keeps transparency) into the
// target folder; any other file is handed on as it is. onStart, then each result (onSuccess, or
// onError for a file that cannot be read) is posted to the main looper.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Luban {
    private final Context context;
    private final List<String> paths = new ArrayList<>();
    private int ignoreBy = 100;
    private boolean focusAlpha;
    private String targetDir;
    private CompressionPredicate filter;
    private OnCompressListener listener;

    private Luban(Context context) { this.context = context; }

    public static Luban with(Context context) { return new Luban(context); }

    public Luban load(List<String> list) { paths.addAll(list); return this; }

    public Luban ignoreBy(int sizeKb) { ignoreBy = sizeKb; return this; }

    public Luban setFocusAlpha(boolean focusAlpha) { this.focusAlpha = focusAlpha; return this; }

    public Luban setTargetDir(String dir) { targetDir = dir; return this; }

    public Luban filter(CompressionPredicate predicate) { filter = predicate; return this; }

    public Luban setCompressListener(OnCompressListener listener) { this.listener = listener; return this; }

    public void launch() {
        if (listener == null) return;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(listener::onStart);
        for (String path : paths) {
            try {
                File out = compress(path);
                main.post(() -> listener.onSuccess(out));
            } catch (IOException | RuntimeException e) {
                main.post(() -> listener.onError(e));
            }
        }
    }

    private File compress(String path) throws IOException {
        File source = new File(path);
        if (!source.isFile()) throw new IOException("file not found: " + path);
        if ((filter != null && !filter.apply(path)) || source.length() <= ignoreBy * 1024L) return source;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) return source;
        File dir = targetDir != null ? new File(targetDir) : context.getCacheDir();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        boolean png = focusAlpha && bitmap.hasAlpha();
        File target = new File(dir, System.currentTimeMillis() + "_" + (int) (Math.random() * 1000) + (png ? ".png" : ".jpg"));
        try (OutputStream os = new FileOutputStream(target)) {
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 60, os);
        }
        return target;
    }
}
