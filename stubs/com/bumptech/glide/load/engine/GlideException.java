// Stand-in for Glide's GlideException (its AAR needs Google's repository, which can't be reached here).
package com.bumptech.glide.load.engine;

public final class GlideException extends Exception {
    public GlideException(String message, Throwable cause) { super(message, cause); }
}
