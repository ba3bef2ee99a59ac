/*
 * Resolves app icons as drawables or into image views. Paths that exactly match one of the custom
 * names get built-in icons from AppIconLoader. Other paths are loaded through Glide using an
 * IconCacheKey built from the package name and path, showing the default icon on error. loadIcon
 * works synchronously instead: it decodes the file at the path, or falls back to the installed
 * package's icon. The per-item helpers wrap their data in an IconTarget and pass it to one of the
 * two Glide loaders, and isRecycledBitmap lets views detect drawables they can no longer draw.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.RequestBuilder;

import com.bumptech.glide.Glide;

import c3.IconCacheKey;

import com.galtenor.kxqp.top.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.manage.AppEntry;
import app.manage.AppInfo;

public class IconLoader {

    /**
     * Matched by exact string against the path; a match means a built-in icon, not a file.
     */
    public static final List<String> customPackages = Arrays.asList("custom_photo", "custom_edit",
            "custom_game", "custom_calendar");

    /**
     * Load icons from packageName
     */
    public static Drawable loadAppIcon(Context context, String packageName) {
        // Returns null when no package info is found.
        PackageInfo packageInfo = ApkParser.getPackageInfo(context, packageName);
        if (packageInfo != null) {
            try {
                return packageInfo.applicationInfo.loadIcon(context.getPackageManager());
            } catch (Error e) {
                e.printStackTrace();
                return null;
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Load icons with path and packageName
     */
    public static Drawable loadIcon(Context context, String path, String packageName) {
        // Custom names are checked first because they are not file paths. A missing file, or a
        // file that does not decode, falls back to the package icon.
        if (isCustomPackage(path)) {
            return AppIconLoader.loadCustomIcon(context, path);

        } else if (!new File(path).exists()) {
            return loadAppIcon(context, packageName);

        } else {
            Bitmap bitmap = BitmapFactory.decodeFile(path);

            if (null != bitmap) {
                return new BitmapDrawable(context.getResources(), bitmap);
            } else {
                return loadAppIcon(context, packageName);
            }
        }
    }


    public static boolean isCustomPackage(String path) {
        return customPackages.contains(path);
    }


    /**
     * True only for a BitmapDrawable whose bitmap exists and is recycled; any other drawable gives
     * false.
     */
    public static boolean isRecycledBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                return bitmap.isRecycled();
            }
        }
        return false;
    }

    /**
     * The loaders use getCacheKey as the path for both the custom-name check and the Glide key.
     * The targets built here delegate it to SafePathUtil, passing the target itself.
     */
    public interface IconTarget {

        @NonNull
        String getCacheKey();

        @NonNull
        ImageView getImageView();

        String getPackageName();

        @Nullable
        String getPath();
    }

    /**
     * Sets only an error drawable, with no placeholder, which is the one difference from loadInto.
     */
    public static void loadIconImmediately(Context context, IconTarget target) {
        String path = target.getCacheKey();
        ImageView imageView = target.getImageView();
        if (IconLoader.isCustomPackage(path)) {
            imageView.setImageDrawable(AppIconLoader.loadCustomIcon(context, path));
        } else {
            // Glide loads from a key combining package name and path. If that fails, the default
            // icon is shown.
            IconCacheKey iconCacheKey = new IconCacheKey(target.getPackageName(), path);
            RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                    .load(iconCacheKey);

            requestBuilder
                    .error(R.drawable.default_icon)
                    .into(imageView);
        }
    }

    /**
     * Goes through loadInto, so the default icon also serves as a placeholder. The raw path comes
     * from getIconPathAlt.
     */
    public static void loadItemIcon(Context context, AppInfo item, ImageView iconView) {
        loadInto(context, new IconTarget() {
            @Override
            public String getCacheKey() {
                return SafePathUtil.getSafePath(this);
            }

            @Override
            public String getPackageName() {
                return item.getPackageName();
            }

            @NonNull
            @Override
            public ImageView getImageView() {
                return iconView;
            }

            @Nullable
            @Override
            public String getPath() {
                return item.getIconPathAlt();
            }
        });
    }

    /**
     * Goes through loadIconImmediately, so no placeholder is set while the load runs.
     */
    public static void loadAppInfoIcon(Context context, AppEntry item, ImageView iconView) {
        loadIconImmediately(context, new IconTarget() {
            @Override
            public String getCacheKey() {
                return SafePathUtil.getSafePath(this);
            }

            @Override
            public String getPackageName() {
                return item.packageName;
            }

            @NonNull
            @Override
            public ImageView getImageView() {
                return iconView;
            }

            @Override
            public String getPath() {
                return item.iconSavePath;
            }
        });
    }


    /**
     * Custom names are set synchronously. Other icons are shown as the default icon until Glide
     * finishes, and stay default on error.
     */
    public static void loadInto(Context context, IconTarget target) {
        final String path = target.getCacheKey();

        ImageView imageView = target.getImageView();

        if (IconLoader.isCustomPackage(path)) {
            imageView.setImageDrawable(AppIconLoader.loadCustomIcon(context, path));
        } else {
            IconCacheKey iconCacheKey = new IconCacheKey(target.getPackageName(), path);
            RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                    .load(iconCacheKey);

            requestBuilder
                    .placeholder(R.drawable.default_icon)
                    .error(R.drawable.default_icon)
                    .into(imageView);
        }
    }

    /**
     * Same target as loadAppInfoIcon, but routed through loadInto so the placeholder is shown
     * while the load runs.
     */
    public static void loadAppInfoWithFade(Context context, AppEntry entry, ImageView imageView) {
        IconLoader.loadInto(context, new IconTarget() {
            @Override
            public String getCacheKey() {
                return SafePathUtil.getSafePath(this);
            }

            @Override
            public String getPackageName() {
                return entry.packageName;
            }

            @NonNull
            @Override
            public ImageView getImageView() {
                return imageView;
            }

            @Override
            public String getPath() {
                return entry.iconSavePath;
            }
        });
    }

    /**
     * Wraps a caller-given path and package name in a target for loadInto.
     */
    public static void loadPackageIcon(Context context, String path, String packageName, ImageView iconView) {
        IconLoader.loadInto(context, new IconTarget() {
            @Override
            public String getCacheKey() {
                return SafePathUtil.getSafePath(this);
            }

            @Nullable
            @Override
            public String getPath() {
                return path;
            }

            @NonNull
            @Override
            public ImageView getImageView() {
                return iconView;
            }

            @Override
            public String getPackageName() {
                return packageName;
            }
        });
    }
}
