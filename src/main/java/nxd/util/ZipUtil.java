package nxd.util;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/** Password-protected zip files of one entry (the .nxz list exports). */
public class ZipUtil {

    /** Packs srcFile into zipFile, encrypted (AES) with password. */
    public static void zip(String srcFile, String zipFile, String password) throws ZipException {
        // Every entry added with these parameters is AES-encrypted; zip4j needs a password
        // whenever encryption is on.
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        // A null password throws NullPointerException here, before any file is written.
        new ZipFile(zipFile, password.toCharArray()).addFile(new File(srcFile), params);
    }

    /** Extracts the zip's first entry next to the zip file and returns the extracted file's path. */
    public static String unzip(String zipFile, String password) throws ZipException {
        ZipFile zip = new ZipFile(zipFile, password.toCharArray());
        // Only the first entry is used and any others are ignored; an archive with no entries
        // throws IndexOutOfBoundsException.
        FileHeader entry = zip.getFileHeaders().get(0);
        // getAbsoluteFile makes a bare name such as "list.nxz" get the working directory as parent
        // instead of null.
        String dir = new File(zipFile).getAbsoluteFile().getParent();
        zip.extractFile(entry, dir);
        // The returned path follows the entry's stored name, so a name with folders points below
        // dir.
        return new File(dir, entry.getFileName()).getPath();
    }
}
