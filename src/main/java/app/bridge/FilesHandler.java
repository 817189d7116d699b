/*
 * Exposes FileManager operations under the name "files": get reads listings, existence, contents
 * and sizes, while set writes or deletes. Paths and file contents travel in the value argument.
 * Any get key that needs a value but receives null returns the shared empty string.
 */
package app.bridge;

import java.util.List;

import json.ApiManager;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import app.util.FileManager;

public final class FilesHandler extends ApiManager {
    private static final List<String> keys;
    private final String name;

    public static final FilesCompanion Companion;

    public FilesHandler() {
        super();
        this.name = "files";
    }

    static {
        keys = ArraysKt.asList(new String[]{"filesList", "rootList", "size", "remove", "file", "exist", "sdcard"});
        Companion = new FilesCompanion(null);
    }

    @Override
    public String handleGet(String key, String value) {
        // "rootList" skips this block and goes straight to the storage-root listing at the end.
        if (!Intrinsics.areEqual(key, "rootList")) {
            if (Intrinsics.areEqual(key, "sdcard")) {
                return FileManager.INSTANCE.getExternalStoragePath();
            }
            // Reached by every key except "rootList" and "sdcard". A "filesList" with a null value
            // also lands here and, since it matches none of the other keys, yields the empty
            // string.
            if (!Intrinsics.areEqual(key, "filesList") || value == null) {
                // Checks "exist", "file" and "size" in turn, each only with a non-null value;
                // existence and size are turned into strings.
                return Intrinsics.areEqual(key, "exist") && value != null ? String.valueOf(FileManager.INSTANCE.fileExists(value)) : (Intrinsics.areEqual(key, "file") && value != null ? FileManager.INSTANCE.readFile(value) : (Intrinsics.areEqual(key, "size") && value != null ? this.valueToString(FileManager.INSTANCE.getFileSize(value)) : getEmptyString()));
            }
            // A non-empty folder is listed; an empty one drops through to the root listing.
            if (value.length() > 0) {
                return FileManager.INSTANCE.listFiles(value);
            }
        }

        // "filesList" with an empty folder falls back to the root listing
        return FileManager.INSTANCE.listStorageFiles();
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean handleHas(String key, String value) {
        return key == null || keys.contains(key);
    }

    @Override
    public List<String> getMethods() {
        return keys;
    }

    @Override
    public void handleSet(String key, String value) {
        // "file" hands the whole value to writeFile. A set with a null value or any other key does
        // nothing.
        if (Intrinsics.areEqual(key, "file") && value != null) {
            FileManager.INSTANCE.writeFile(value);
        } else if (Intrinsics.areEqual(key, "remove") && value != null) {
            FileManager.INSTANCE.deleteFile(value);
        }
    }

    public static final class FilesCompanion {
        private FilesCompanion() {
        }

        public FilesCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
