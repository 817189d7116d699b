/*
 * Queries and controls installed apps for the "packages" bridge. handleGet returns JSON for all
 * installed packages or for this app, a package's label, or its icon as Base64 PNG. handleHas
 * reports whether a package name is installed, and handleSet launches a package or asks to
 * uninstall it. PackageData is the record serialized into the JSON answers; it is built with all
 * defaults and then filled through its setters. The PackageManager is taken once from the activity
 * and shared by every query.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.google.gson.annotations.SerializedName;

import kotlin.collections.ArraysKt;

import json.ApiManager;

public final class PackagesHandler extends ApiManager {
    private static final List<String> keys;
    private final Activity activity;
    private final PackageManager packageManager;
    private final String name;

    public static final PackagesCompanion Companion;

    public PackagesHandler(Activity mActivity) {
        super();
        this.activity = mActivity;
        this.name = "packages";
        this.packageManager = this.activity.getPackageManager();
    }

    static {
        // These keys are what getMethods reports; handleHas does not consult them.
        keys = ArraysKt.asList(new String[]{"name", "icon", "start", "current", "remove"});
        Companion = new PackagesCompanion(null);
    }

    /**
     * Builds one record per installed package, in the order the package manager returns them,
     * holding the visible label, package name, version name and version code.
     */
    private final List<PackageData> listPackages() {
        List<PackageData> infoList = new ArrayList<>();
        List<PackageInfo> installedPackages = this.packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
        Iterator<PackageInfo> iterator = installedPackages.iterator();

        while (iterator.hasNext()) {
            PackageInfo p = iterator.next();
            // Mask 15 sets all four default bits, so the record starts as ("", "", "", 0) before
            // the setters run.
            PackageData packageData = new PackageData("", "", "", 0, 15, null);
            packageData.setName(p.applicationInfo.loadLabel(this.packageManager).toString());
            packageData.setPackageName(p.packageName);
            packageData.setVersionName(p.versionName);
            packageData.setVersionCode(p.versionCode);
            infoList.add(packageData);
        }

        return infoList;
    }

    /**
     * Walks the densities from highest to lowest and returns the first icon drawable found, so a
     * package with xxxhdpi and mdpi icons yields the xxxhdpi one. If no density has the icon, the
     * package manager's icon for the app is used. An unknown package name in either lookup gives
     * the empty string.
     */
    private final String loadIcon(String packageName) {
        try {
            PackageInfo packageInfo = this.packageManager.getPackageInfo(packageName, 0);
            // Resources of the target package, needed to load its icon at a chosen density rather
            // than at the device's own.
            Resources other = this.activity.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY).getResources();
            // highest densities are tried first
            int[] densities = new int[]{DisplayMetrics.DENSITY_XXXHIGH, DisplayMetrics.DENSITY_XXHIGH, DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_LOW};

            for (int index = 0; index < densities.length; ++index) {
                int density = densities[index];
                // A density with no matching resource throws NotFoundException, which is swallowed
                // so the loop moves on to the next density.
                try {
                    Drawable drawable = other.getDrawableForDensity(packageInfo.applicationInfo.icon, density);
                    if (drawable != null) {
                        Bitmap bitmap = this.toBitmap(drawable);
                        return this.encodeBitmap(bitmap);
                    }
                } catch (Resources.NotFoundException ignored) {
                }
            }

            ApplicationInfo applicationInfo = this.packageManager.getApplicationInfo(packageName, 0);
            Drawable applicationIcon = this.packageManager.getApplicationIcon(applicationInfo);
            return this.encodeBitmap(this.toBitmap(applicationIcon));
        } catch (PackageManager.NameNotFoundException e) {
            return getEmptyString();
        }
    }

    /**
     * Falls back to the package name itself when the package is not installed, so an unknown
     * "com.example.app" returns "com.example.app".
     */
    private final String loadLabel(String packageName) {
        ApplicationInfo info = null;

        try {
            info = this.packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return info != null ? this.packageManager.getApplicationLabel(info).toString() : packageName;
    }

    /**
     * A DELETE intent with a "package:<name>" URI opens the system uninstall prompt, which is
     * started on the UI thread and still needs the user's choice.
     */
    private final void launchUninstall(String packageName) {
        this.activity.runOnUiThread(() -> {
            Uri packageURI = Uri.parse(Intrinsics.stringPlus("package:", packageName));
            Intent uninstallIntent = new Intent("android.intent.action.DELETE", packageURI);
            this.activity.startActivity(uninstallIntent);
        });
    }

    private final String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output; Base64.DEFAULT
        // wraps the text with line breaks.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Describes this app. If the lookup fails, the stack trace is printed and the all-default
     * record is returned.
     */
    private final PackageData getCurrentPackage() {
        PackageData packageData = new PackageData("", "", "", 0, 15, null);

        try {
            ApplicationInfo applicationInfo = this.activity.getApplicationInfo();
            PackageInfo packageInfo = this.packageManager.getPackageInfo(this.activity.getPackageName(), 0);
            packageData.setName(applicationInfo.loadLabel(this.packageManager).toString());
            packageData.setPackageName(packageInfo.packageName);
            String versionName = packageInfo.versionName;
            // Keeps only the text before the first dot; for example, "3.12.0" becomes "3".
            String shortVersion = versionName.substring(0, StringsKt.indexOf(versionName, '.', 0, false));
            packageData.setVersionName(shortVersion);
            packageData.setVersionCode(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageData;
    }

    /**
     * Reuses a BitmapDrawable's own bitmap when it has one; any other drawable is drawn onto a new
     * ARGB_8888 bitmap.
     */
    private final Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // A drawable without an intrinsic size reports zero or a negative value, as a plain color
        // does, so it gets a 1x1 bitmap and createBitmap never receives a zero size.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // The bounds must cover the canvas, or draw would use whatever bounds the drawable already
        // had.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public String handleGet(String key, String value) {
        // Checks in order: a null or empty key gives the full package list as JSON, and "current"
        // gives this app's record. "name" and "icon" then need a non-null package name in value,
        // and anything else is the empty string.
        return TextUtils.isEmpty(key) ? this.toJson(this.listPackages()) : (Intrinsics.areEqual(key, "current") ? this.toJson(this.getCurrentPackage()) : (Intrinsics.areEqual(key, "name") && value != null ? this.loadLabel(value) : (Intrinsics.areEqual(key, "icon") && value != null ? this.loadIcon(value) : getEmptyString())));
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean handleHas(String key, String value) {
        // A null key reports true; any other key is looked up as a package name and reports false
        // only if the package manager cannot find it.
        boolean installed = true;
        if (key != null) {
            try {
                this.packageManager.getPackageInfo(key, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
        }

        return installed;
    }

    @Override
    public List<String> getMethods() {
        return keys;
    }

    @Override
    public void handleSet(String key, String value) {
        Intent intent;
        // Both the key and the value, which holds the package name, must be non-null; anything
        // else is ignored.
        if (key != null && value != null) {
            if (Intrinsics.areEqual(key, "start")) {
                // A package without a launchable activity returns no intent, and then nothing is
                // started.
                intent = this.packageManager.getLaunchIntentForPackage(value);
                if (intent != null) {
                    this.activity.startActivity(intent);
                }
            } else if (Intrinsics.areEqual(key, "remove")) {
                this.launchUninstall(value);
            }
        }

    }

    /**
     * Record serialized into the JSON answers; the SerializedName values fix the JSON field names.
     */
    public static final class PackageData {
        @SerializedName("name")
        private String name;
        @SerializedName("packageName")
        private String packageName;
        @SerializedName("versionName")
        private String versionName;
        @SerializedName("versionCode")
        private int versionCode;

        public PackageData() {
            this(null, null, null, 0, 15, null);
        }

        public PackageData(String name, String packageName, String versionName, int versionCode) {
            this.name = name;
            this.packageName = packageName;
            this.versionName = versionName;
            this.versionCode = versionCode;
        }

        /**
         * Each mask bit replaces one argument with its default: 1 for name, 2 for packageName, 4
         * for versionName and 8 for versionCode. For example, mask 5 with ("a","b","c",7) gives
         * ("", "b", "", 7).
         */
        public PackageData(String name, String packageName, String versionName, int versionCode, int mask, DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? "" : name, (mask & 2) != 0 ? "" : packageName, (mask & 4) != 0 ? "" : versionName, (mask & 8) != 0 ? 0 : versionCode);
        }

        public final void setName(String name) {
            this.name = name;
        }

        public final void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public final void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public final void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        /**
         * Two records are equal only when all four fields match, and the strings are compared
         * null-safely.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof PackageData)) {
                return false;
            } else {
                PackageData otherData = (PackageData) other;
                if (!Intrinsics.areEqual(this.name, otherData.name)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.packageName, otherData.packageName)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.versionName, otherData.versionName)) {
                    return false;
                } else {
                    return this.versionCode == otherData.versionCode;
                }
            }
        }

        @Override
        public int hashCode() {
            // Combines the same four fields that equals compares, using the factor 31, so equal
            // records hash alike.
            int result = this.name.hashCode();
            result = result * 31 + this.packageName.hashCode();
            result = result * 31 + this.versionName.hashCode();
            result = result * 31 + this.versionCode;
            return result;
        }

        @Override
        public String toString() {
            return "Package(name=" + this.name + ", packageName=" + this.packageName + ", versionName=" + this.versionName + ", versionCode=" + this.versionCode + ')';
        }

    }

    public static final class PackagesCompanion {
        private PackagesCompanion() {
        }

        public PackagesCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
