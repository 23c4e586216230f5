// A stand-in for the preview screen of com.previewlibrary, written from the app's callers: shows the
// picture at the given index through the app's loader; a tap moves on, past the last one it closes.
package com.previewlibrary;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.previewlibrary.loader.IZoomMediaLoader;

import java.util.ArrayList;

public class GPreviewActivity extends Activity {
    private ArrayList<String> urls;
    private int position;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        urls = getIntent().getStringArrayListExtra(GPreviewBuilder.KEY_URLS);
        if (urls == null) urls = new ArrayList<>();
        position = getIntent().getIntExtra(GPreviewBuilder.KEY_POSITION, 0);
        imageView = new ImageView(this);
        setContentView(imageView);
        imageView.setOnClickListener(v -> {
            if (++position >= urls.size()) finish();
            else show();
        });
        show();
    }

    private void show() {
        IZoomMediaLoader loader = ZoomMediaLoader.getInstance().getLoader();
        if (loader != null && position >= 0 && position < urls.size()) loader.displayImage(this, urls.get(position), imageView);
    }
}
