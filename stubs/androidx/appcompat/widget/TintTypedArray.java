// A stand-in for androidx.appcompat.widget.TintTypedArray (androidx has no jar here), written from the app's
// callers: wraps the TypedArray from Context.obtainStyledAttributes.
package androidx.appcompat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class TintTypedArray {
    private final TypedArray mWrapped;

    private TintTypedArray(TypedArray array) { mWrapped = array; }

    public static TintTypedArray obtainStyledAttributes(Context context, AttributeSet set, int[] attrs) {
        return new TintTypedArray(context.obtainStyledAttributes(set, attrs));
    }

    public boolean getBoolean(int index, boolean defValue) { return mWrapped.getBoolean(index, defValue); }

    public void recycle() { mWrapped.recycle(); }
}
