// Stand-in for Glide's Priority (its AAR needs Google's repository, which can't be reached here).
package com.bumptech.glide;

public enum Priority {
    IMMEDIATE, HIGH, NORMAL, LOW
}
