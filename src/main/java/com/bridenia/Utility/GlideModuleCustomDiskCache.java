/*
 * Sets Glide's disk cache when Glide initializes: a directory from ProxyCacheFactory when AppUtil
 * reports an SD card directory, otherwise an "image-cache" folder under the app's internal files
 * directory, with the LRU cache capped at a fixed byte size.
 */
package com.bridenia.Utility;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.AppGlideModule;

import app.update.ProxyCacheFactory;
import app.update.AppUtil;

import java.io.File;

@GlideModule
public class GlideModuleCustomDiskCache extends AppGlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        String cacheDirectory;
        // 262144000 bytes is 250 × 1024 × 1024, i.e. 250 MiB.
        int DISK_CACHE_SIZE = 262144000;

        AppUtil.findSdCardDirectory(context);

        if (AppUtil.findSdCardDirectory(context) != null) {
            cacheDirectory = ProxyCacheFactory.getAltMediaFolder(context).getPath();
        } else {
            String intPath = context.getFilesDir()+ File.separator+"image-cache";
            // Only the "/data/user/0/" form is rewritten to "/data/data/"; other paths pass
            // through unchanged.
            if (intPath.contains("/data/user/0/")) {
                intPath = intPath.replace("/data/user/0/","/data/data/");
            }
            cacheDirectory =  intPath;
        }
        builder.setDiskCache(new DiskLruCacheFactory(cacheDirectory, DISK_CACHE_SIZE));
    }
}
