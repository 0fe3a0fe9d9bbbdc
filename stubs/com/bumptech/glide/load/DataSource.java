// Stand-in for Glide's DataSource enum (its AAR needs Google's repository, which can't be reached here).
package com.bumptech.glide.load;

public enum DataSource {
    LOCAL, REMOTE, DATA_DISK_CACHE, RESOURCE_DISK_CACHE, MEMORY_CACHE
}
