// A stand-in for com.luck.picture.lib.PictureSelector (2.x), written from the app's callers. There is
// no gallery or camera here: the files "chosen" are the paths set with setChosenFiles (the setting),
// else the request waits until a test calls choose(paths) or cancel(). Paths that name no file are
// dropped; single mode keeps the first, multiple mode keeps the preselected ones and adds up to
// maxSelectNum in all.
package com.luck.picture.lib;

import android.app.Activity;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PictureSelector {
    private static List<String> chosenFiles = new ArrayList<>();
    private static PictureSelectionModel pending;
    private PictureSelector() { }

    public static PictureSelector create(Activity activity) { return new PictureSelector(); }

    /** The setting: the files every later request returns at once (an empty list: wait for a choice). */
    public static void setChosenFiles(List<String> paths) { chosenFiles = new ArrayList<>(paths); }

    /** Answers the waiting request with these files (none that exist: cancelled). */
    public static void choose(List<String> paths) {
        PictureSelectionModel model = pending;
        pending = null;
        if (model != null) model.deliver(paths);
    }

    /** Cancels the waiting request. */
    public static void cancel() { choose(new ArrayList<>()); }

    public PictureSelectionModel openGallery(int chooseMode) { return new PictureSelectionModel(); }

    public PictureSelectionModel openCamera(int chooseMode) {
        PictureSelectionModel model = new PictureSelectionModel();
        model.selectionMode(PictureConfig.SINGLE);
        return model;
    }

    public static final class PictureSelectionModel {
        private ImageEngine imageEngine;
        private int selectionMode = PictureConfig.MULTIPLE;
        private int maxSelectNum = 9;
        private boolean singleDirectReturn;
        private final List<LocalMedia> selectionData = new ArrayList<>();
        private OnResultCallbackListener<LocalMedia> listener;

        public PictureSelectionModel imageEngine(ImageEngine engine) { imageEngine = engine; return this; }

        public PictureSelectionModel selectionMode(int mode) { selectionMode = mode; return this; }

        public PictureSelectionModel maxSelectNum(int max) { maxSelectNum = max; return this; }

        public PictureSelectionModel isSingleDirectReturn(boolean direct) { singleDirectReturn = direct; return this; }

        public PictureSelectionModel selectionData(List<LocalMedia> list) {
            selectionData.clear();
            if (list != null) selectionData.addAll(list);
            return this;
        }

        public void forResult(OnResultCallbackListener<LocalMedia> listener) {
            this.listener = listener;
            if (chosenFiles.isEmpty()) pending = this;
            else deliver(chosenFiles);
        }

        void deliver(List<String> paths) {
            int max = selectionMode == PictureConfig.SINGLE ? 1 : Math.max(0, maxSelectNum);
            List<LocalMedia> result = new ArrayList<>();
            List<String> taken = new ArrayList<>();
            if (selectionMode != PictureConfig.SINGLE) {
                for (LocalMedia media : selectionData) {
                    if (result.size() < max && !taken.contains(media.getRealPath())) {
                        result.add(media);
                        taken.add(media.getRealPath());
                    }
                }
            }
            int preselected = result.size();
            for (String path : paths) {
                if (result.size() >= max) break;
                if (path != null && !taken.contains(path) && new File(path).isFile()) {
                    result.add(new LocalMedia(path));
                    taken.add(path);
                }
            }
            if (result.size() == preselected) listener.onCancel();
            else listener.onResult(result);
        }
    }
}
