// A stand-in for androidx.appcompat.app.AppCompatActivity (androidx has no jar here), written from the app's callers:
// a FragmentActivity (android.app.Activity + supportFragmentManager); no action bar of its own.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
