// Stand-in for androidx.appcompat's AppCompatActivity: the app calls only members that the
// framework Activity already has, so it is the framework Activity under the library's name.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
