// Stand-in for media3's UnstableApi marker (Google's repository can't be reached here).
package androidx.media3.common.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
@kotlin.RequiresOptIn(level = kotlin.RequiresOptIn.Level.WARNING)
public @interface UnstableApi {}
