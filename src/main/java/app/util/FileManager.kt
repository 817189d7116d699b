/*
 * Exposes file-system operations keyed by URI strings and returns most results as JSON built with
 * SystemUtils.gson. toFile turns each URI into a File from its path component, and every lookup,
 * read, write and delete starts there. The storage list merges the primary external storage from
 * Environment with removable volumes found by scanning /proc/mounts. readFile and writeFile
 * exchange the same FileData shape, serialised with the keys "uri" and "data". Both read and write
 * use UTF-8.
 */
package app.util

import android.net.Uri
import android.os.Environment
import com.google.gson.annotations.SerializedName
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.util.StringTokenizer

object FileManager {

    private fun toFile(uri: String): File? {
        var path = Uri.parse(uri).path
        return if (path != null) File(path) else null
    }

    /**
     * An unparseable URI, a non-directory or an unreadable directory all yield "[]". The hidden
     * type overrides folder and file.
     */
    fun listFiles(uriString: String): String {
        var file = toFile(uriString)
        val fileObjectList = ArrayList<FileObject>()
        if (file != null) {
            val files = file.listFiles()
            if (files != null) {
                for (file in files) {
                    var type = if (file.isDirectory) "folder" else "file"
                    if (file.isHidden) type = "hidden"
                    fileObjectList.add(FileObject(
                        file.name,
                        Uri.fromFile(file).toString(),
                        file.length(),
                        file.isDirectory,
                        type
                    ))
                }
            }
        }
        // Arrays serialise as a JSON list of FileObject records.
        return SystemUtils.gson.toJson(fileObjectList.toTypedArray())
    }

    fun listStorageFiles(): String {
        var storageVolumes = getStorageVolumes()
        val fileObjectList = ArrayList<FileObject>()
        for (info in storageVolumes) {
            val name = info.getDisplayName()
            val path = info.path
            val uri = Uri.fromFile(File(path)).toString()
            // Volumes are reported as folders with size 0, and their type is "sdcard" or
            // "external_sdcard".
            val size = 0L
            val folder = true
            val type = info.mountDirName
            fileObjectList.add(FileObject(name, uri, size, folder, type))
        }
        return SystemUtils.gson.toJson(fileObjectList.toTypedArray())
    }

    fun getExternalStoragePath(): String {
        return Environment.getExternalStorageDirectory().path
    }

    fun getFileSize(uriString: String): Long {
        val file = toFile(uriString)
        // A missing file also reports 0, because File.length returns 0 when the file is absent.
        return file?.length() ?: 0
    }

    class StorageVolume internal constructor(val path: String, private val readOnly: Boolean, private val removable: Boolean, private val index: Int) {

        /**
         * Non-removable storage is "Internal SD card". Removable volume 1 is "SD card", and volume
         * 2 onwards is numbered, as in "SD card 2".
         */
        fun getDisplayName(): String {
            val res = StringBuilder()
            return (if (!removable) {
                res.append("Internal SD card")
            } else if (index > 1) {
                res.append("SD card ").append(index)
            } else {
                res.append("SD card")
            }).toString()
        }

        val mountDirName: String
            get() = (if (!removable) "sdcard" else "external_sdcard").toString()
    }

    /**
     * Order is primary storage first, when it is mounted, followed by qualifying /proc/mounts
     * entries in file order. If /proc/mounts cannot be opened, only the primary entry is returned.
     */
    fun getStorageVolumes(): List<StorageVolume> {
        val volumes = ArrayList<StorageVolume>()

        val defaultPath = Environment.getExternalStorageDirectory().path
        val sdCardRemovable = Environment.isExternalStorageRemovable()
        val sdCardState = Environment.getExternalStorageState()
        val sdCardMounted = (sdCardState == Environment.MEDIA_MOUNTED) || (sdCardState == Environment.MEDIA_MOUNTED_READ_ONLY)
        val sdCardReadOnly = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED_READ_ONLY
        val mountedVolumes = HashSet<String>()

        // This is the next number for a removable volume. It starts at 2 when the primary storage
        // is itself removable and already took 1, so later cards are numbered after it.
        var index = 1

        if (sdCardMounted) {
            mountedVolumes.add(defaultPath)
            if (sdCardRemovable) index = 2
            // Non-removable primary storage gets -1, so its name never takes the numbered branch.
            volumes.add(0, StorageVolume(defaultPath, sdCardReadOnly, sdCardRemovable, if (sdCardRemovable) 1 else -1))
        }

        var mounts: BufferedReader? = null
        try {
            mounts = BufferedReader(FileReader("/proc/mounts"))
        } catch (e: IOException) {
            e.printStackTrace()
        }

        if (mounts != null) {
            try {
                while (true) {
                    val line = mounts.readLine() ?: break
                    // Cheap pre-filter. The full test is that the line contains /dev/block/vold
                    // and none of the excluded markers.
                    if ((line.contains("vfat") || line.contains("/mnt"))) {

                        // Each /proc/mounts line is space-separated as device, mount point,
                        // file-system type and comma-separated options. A "ro" option marks the
                        // volume read-only.
                        val tokens = StringTokenizer(line, " ")
                        var unused = tokens.nextToken() // device
                        val mountPoint = tokens.nextToken() // mount point
                        // Skips the primary path, and any mount point listed more than once, so
                        // each path appears only once.
                        if (mountedVolumes.contains(mountPoint)) {
                            continue
                        }
                        unused = tokens.nextToken() // file system
                        var flags: List<String> = tokens.nextToken().split(",") // flags
                        val readonly = flags.contains("ro")

                        if (line.contains("/dev/block/vold") &&
                            !line.contains("/mnt/secure") &&
                            !line.contains("/mnt/asec") &&
                            !line.contains("/mnt/obb") &&
                            !line.contains("/dev/mapper") &&
                            !line.contains("tmpfs")) {
                            mountedVolumes.add(mountPoint)
                            volumes.add(StorageVolume(mountPoint, readonly, true, index++))
                        }
                    }
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
            } finally {
                try {
                    mounts.close()
                } catch (ignore: IOException) {

                }
            }

        }

        return volumes
    }

    fun fileExists(uriString: String): Boolean {
        val file = toFile(uriString)
        // False both for an unusable URI and for a path that does not exist.
        return if (file != null) file.exists() else false
    }

    fun readFile(uri: String): String {
        val file = toFile(uri)
        var data: String
        try {
            val fileInputStream = FileInputStream(file)
            data = fileInputStream.reader().readText()
            try {
                fileInputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        } catch (e: IOException) {
            // On a read error the JSON still carries the URI, with empty data.
            data = ""
            e.printStackTrace()
        }

        val fileData = FileData(uri, data)
        return SystemUtils.gson.toJson(fileData)
    }

    fun deleteFile(uri: String): Boolean {
        val file = toFile(uri)
        return if (file != null) file.delete() else false
    }

    fun writeFile(json: String) {
        // Expects the same {"uri", "data"} JSON that readFile produces.
        val fileData = SystemUtils.gson.fromJson(json, FileData::class.java)
        val file = toFile(fileData.getUri())
        if (file != null) {
            try {
                // This does nothing if the file exists, but FileOutputStream truncates it, so any
                // old content is replaced. A missing parent directory causes an IOException, which
                // is printed.
                file.createNewFile()
                val out = FileOutputStream(file)
                out.write(fileData.getData().toByteArray(charset("UTF-8")))
                out.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Gson serialises the private fields by name, giving the "uri" and "data" keys.
     */
    class FileData(private val uri: String,
                   private val data: String) {
        fun getUri(): String {
            return uri
        }
        fun getData(): String {
            return data
        }
    }

    /**
     * Each property is one key in the JSON listings.
     */
    data class FileObject(
        @SerializedName("name")
        val name: String,
        @SerializedName("uri")
        val uri: String,
        @SerializedName("size")
        val size: Long,
        @SerializedName("folder")
        val folder: Boolean,
        @SerializedName("type")
        val type: String
    )
}
