/*
 * Static helpers that read UTF-8 text from raw resources or streams, write a byte array to a path,
 * delete a file tree, and extract a zip archive into a folder. Failures are swallowed throughout:
 * the readers return null or the text read so far, exportToFile returns false, and the unzip
 * methods return nothing. raw2String opens the resource and passes it to inputStream2String.
 * unzipFile opens the file and goes through the FileInputStream overload to the InputStream
 * version, which checks each entry with isInsideDir before writing it.
 */
package com.telsatia.lib.utils;

import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
    /**
     * Charset that inputStream2String uses to decode bytes.
     */
    private static final String TEXT_ENCODING = "utf-8";

    /**
     * read string from raw
     */
    public static String raw2String(Resources resources, int rawId) {
        // Stays null when the resource id is not found, so callers get null rather than an empty
        // string.
        String strOutput = null;
        InputStream is = null;
        try {
            is = resources.openRawResource(rawId);
            strOutput = inputStream2String(is);
        } catch (Resources.NotFoundException e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Resources.NotFoundException e) {
            } catch (IOException e) {
            }
        }
        return strOutput;
    }

    /**
     * read string from input stream
     */
    public static String inputStream2String(InputStream is) {
        // A null stream gives null, while an empty stream gives an empty string.
        if (is == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();

        String strLine = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
            isr = new InputStreamReader(is, TEXT_ENCODING);
            br = new BufferedReader(isr);

            // readLine strips each line terminator and the loop appends "\n", so "a\r\nb" becomes
            // "a\nb\n". A read error ends the loop, and the text gathered so far is still
            // returned.
            for (strLine = br.readLine(); strLine != null; strLine = br.readLine()) {
                sb.append(strLine);
                sb.append("\n");
            }
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (br != null) {
                    // Closing the BufferedReader also closes the wrapped reader and the caller's
                    // stream.
                    br.close();
                }

                if (isr != null) {
                    isr.close();
                }

            } catch (UnsupportedEncodingException e) {
            } catch (IOException e) {
            }

        }

        return sb.toString();
    }

    public static boolean deleteFile(File targetFile) {
        // targetFile must be non-null. Children are removed depth-first because File.delete fails
        // on a directory that still has entries. The first failure stops the walk and returns
        // false, leaving the remaining files in place.
        if (targetFile.isDirectory()) {
            String[] children = targetFile.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteFile(new File(targetFile, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return targetFile.delete();
    }

    public static boolean exportToFile(String outputFileName, byte[] bData) {
        boolean bResult = false;
        BufferedOutputStream bos = null;
        // Null arguments return false without touching the disk.
        if (outputFileName == null || bData == null) {
            return bResult;
        }
        try {
            File f = new File(outputFileName);
            // Parent folders are not created, so a missing parent makes this throw IOException and
            // the method returns false.
            if (!f.exists()) {
                f.createNewFile();
            }
            // The stream opens without append, so an existing file's old content is replaced.
            bos = new BufferedOutputStream(new FileOutputStream(f));
            bos.write(bData);
            bResult = true;
        } catch (Resources.NotFoundException e) {

        } catch (IOException e) {

        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (Resources.NotFoundException e) {

            } catch (IOException e) {

            }
        }
        return bResult;
    }

    /**
     * Unzip zip file
     * 
     * @param zipFile
     *            input zip file
     * @param dstDir
     *            zip file output folder
     */
    public static void unzipFile(String zipFile, String dstDir) {
        // Any open or unzip failure is silently ignored; the FileInputStream is closed either way.
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(zipFile);
            unzipFileByInputStream(fin, dstDir);
        } catch (Exception e) {
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException e) {
            }
        }

    }

    /**
     * The cast selects the InputStream overload; without it the call would resolve to this method
     * and recurse forever.
     */
    public static void unzipFileByInputStream(FileInputStream zipStream, String dstDir) {
        unzipFileByInputStream((InputStream) zipStream, dstDir);
    }

    /**
     * Every exception is swallowed, so a failure partway leaves the entries already written in
     * place, and the caller cannot tell. The zip stream is closed only on success; each entry's
     * output file is closed either way.
     */
    public static void unzipFileByInputStream(InputStream zipStream, String dstDir) {
        try {
            // Copy buffer of 4096 bytes, reused for every entry.
            byte[] buff = new byte[4096];
            ZipInputStream zin = new ZipInputStream(zipStream);
            ZipEntry ze = null;
            // Folder that isInsideDir checks every entry path against.
            File baseDir = new File(dstDir + "/");

            while ((ze = zin.getNextEntry()) != null) {
                // skip entries that would end up outside the output folder
                if (!isInsideDir(baseDir, new File(dstDir + "/" + ze.getName()))) {
                    // Discards the rejected entry's data before the loop moves to the next entry.
                    zin.closeEntry();
                    continue;
                }
                // create the parent directories of the entry first
                String[] dirNames = ze.getName().split("/");
                // For "a/b/c.txt" the split gives [a, b, c.txt], so the loop creates dstDir/a and
                // then dstDir/a/b and leaves the last part as the file name. For "a/b/" the
                // trailing empty part is dropped, giving [a, b]: only a is made here, and mkdirs
                // below makes b.
                int numDirs = dirNames.length;
                StringBuilder dirName = new StringBuilder();
                dirName.append(dstDir);
                for (int i = 0; i < numDirs - 1; i++) {
                    dirName.append("/");
                    dirName.append(dirNames[i]);
                    File dir = new File(dirName.toString());
                    if (!dir.exists()) {
                        // mkdir creates a single level, which is enough because the loop goes from
                        // the top folder down.
                        dir.mkdir();
                    }
                }

                if (ze.isDirectory()) {
                    File f = new File(dstDir + "/" + ze.getName());
                    if (!f.isDirectory()) {

                        /* make directory */
                        f.mkdirs();
                    }

                } else {
                    // false opens without append, so an existing file is overwritten.
                    FileOutputStream fout = new FileOutputStream(dstDir + "/" + ze.getName(), false);
                    try {
                        for (int len = zin.read(buff); len != -1; len = zin.read(buff)) {
                            // A zero-length read also ends the copy for this entry.
                            if (len == 0) {
                                break;
                            }

                            fout.write(buff, 0, len);
                        }
                        zin.closeEntry();
                    } finally {
                        fout.close();
                    }
                }
            }
            // Also closes the stream passed in; unzipFile then closes its FileInputStream again in
            // its finally block.
            zin.close();

        } catch (Exception e) {
        }

    }

    /**
     * Canonical paths resolve ".." and symbolic links. For example, an entry "../x" canonicalises
     * outside basePath and is rejected. The separator is appended so that base "/data/out" does
     * not accept "/data/outside". A target equal to the base passes. An IOException from
     * getCanonicalPath propagates and ends the whole extraction through the caller's catch.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            if (targetPath.equals(basePath)) {
                return true;
            }
            basePath = basePath + File.separator;
        }
        return targetPath.startsWith(basePath);
    }

}
