// Stand-in for Glide's Key (its AAR needs Google's repository, which can't be reached here): identifies cached data.
package com.bumptech.glide.load;

public interface Key {}
