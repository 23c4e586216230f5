// A stand-in for androidx.recyclerview.widget.SimpleItemAnimator (androidx has no jar here), written from the app's
// callers: holds the supportsChangeAnimations setting (no animations run here).
package androidx.recyclerview.widget;

public abstract class SimpleItemAnimator extends RecyclerView.ItemAnimator {
    private boolean mSupportsChangeAnimations = true;

    public boolean getSupportsChangeAnimations() { return mSupportsChangeAnimations; }
    public void setSupportsChangeAnimations(boolean supportsChangeAnimations) { mSupportsChangeAnimations = supportsChangeAnimations; }
}
