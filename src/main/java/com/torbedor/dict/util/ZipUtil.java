/*
 * Static file helpers: path checks that treat blank text or the word "null" as no path, an unzip
 * that extracts a .zip into its own folder, and a delete for regular files. unzip streams each
 * file entry into a buffered output file and creates parent folders as needed. It skips directory
 * entries and any entry whose resolved path falls outside that folder.
 */
package com.torbedor.dict.util;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * <pre>
 *     相关功能：
 *     1.解压到同级目录
 *     2.文件判断是否存在
 *     3.文件删除
 *     4.空值基础判断
 * </pre>
 */
public final class ZipUtil {

    private ZipUtil() {
    }

    /**
     * 文件基础判断，判断文件是否存在
     */
    public static boolean isExist(String path) {
        if (isEmptyNull(path)) {
            return false;
        }
        File file = new File(path);
        // Directories count as not existing; only an existing non-directory path gives true.
        if (file.isDirectory() || !file.exists()) {
            return false;
        }
        return true;
    }

    /**
     * 字符串基础判断， null 等。
     *
     * @param str
     * @return 为空时为true，不为空为false
     */
    public static boolean isEmpty(String str) {
        // trim() makes whitespace-only input empty, so "  " gives true.
        if (str == null || str.trim().length() == 0) {
            return true;
        }
        return false;
    }


    /**
     * 为空或为字符串"null"（忽略大小写）时为true
     */
    public static boolean isEmptyNull(String str) {
        // isEmpty runs first, so equalsIgnoreCase never sees null; "NULL" and "null" both give
        // true.
        return isEmpty(str) ? true : str.equalsIgnoreCase("null");
    }

    /**
     * 解压到同层文件夹内
     *
     * @param zipFilePath .zip 文件
     * @return 全部解压完成为true，文件不存在或读写出错为false
     */
    public static boolean unzip(String zipFilePath) {
        File zipFile = new File(zipFilePath);
        // A missing zip returns false before any stream is opened.
        if (!zipFile.exists()) {
            return false;
        }
        ZipInputStream zis = null;
        BufferedOutputStream bos = null;
        try {
            zis = new ZipInputStream(new FileInputStream(zipFile));
            // The trailing separator keeps the prefix test below from accepting a sibling folder
            // such as /data/app2 for /data/app.
            String dirPath = zipFile.getAbsoluteFile().getParentFile().getCanonicalPath() + File.separator;
            ZipEntry entry = null;
            while ((entry = zis.getNextEntry()) != null) {
                // getCanonicalPath resolves segments such as "../", so an entry named "../x" lands
                // outside the folder and is skipped.
                File file = new File(zipFile.getParent(), entry.getName());
                // 跳过目录条目，以及解压到目标目录之外的条目
                if (entry.isDirectory() || !file.getCanonicalPath().startsWith(dirPath)) {
                    continue;
                }
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                if (bos != null) {
                    // Closes the previous entry's output before the next file is opened; the last
                    // one is closed in finally.
                    bos.close();
                }
                bos = new BufferedOutputStream(new FileOutputStream(file));
                int count;
                byte data[] = new byte[1024 * 10];
                // read returns -1 at the end of the current entry, not of the whole archive, so
                // this loop copies exactly one entry.
                while ((count = zis.read(data, 0, data.length)) != -1) {
                    bos.write(data, 0, count);
                }
                bos.flush();
            }
            zis.closeEntry();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                zis.close();
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除文件
     */
    public static boolean delete(String pathFile) {
        boolean ret = false;
        if (!TextUtils.isEmpty(pathFile)) {
            File file = new File(pathFile);
            // Only regular files are deleted; a directory, a missing path or an empty path gives
            // false.
            if (file.isFile() && file.exists()) {
                ret = file.delete();
            }
        }
        return ret;
    }
}
