/*
 * Stores a card's files under the app's private files directory, one subdirectory per card id, and
 * reads them back for command handling. selectVCard sets the directory that every later path
 * builds on, so it must run before any add, read or certificate call. Transparent files are
 * written whole and read by offset and length through readFileChannel. Linear files become a
 * directory holding one file per record number, and certificates sit in the card directory under
 * their key label. A separate current-file and current-record pair, set by select, lets readRecord
 * resolve record number 0.
 */
package at.co.callara.ecard.nfc.android.hce.model;

import android.content.Context;

import at.co.callara.ecard.nfc.android.hce.HCEException;
import at.co.callara.ecard.nfc.android.hce.enumerations.FileID;
import at.co.callara.ecard.nfc.android.hce.enumerations.KeyID;
import at.co.callara.ecard.nfc.android.hce.enumerations.StatusWord;

import de.zenlarel.opencard.eac.CardVerifiableCertificate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

/**
 * Class for handling the {@code FileSystem} of a {@code VCard}.
 *
 */
public class FileSystem {

    private final Context context;

    /**
     * Id of the selected card. It is null until selectVCard runs, and every path-building method
     * uses it.
     */
    private String svnr;

    public FileSystem (Context c) {
        context = c;
    }

    /**
     * Selects the given {@code VCard} directory.
     *
     * @param svnr the {@code VCard}'s id.
     * @return <code>true</code> if the {@code VCard}'s directory exists, otherwise <code>false</code>
     */
    public boolean selectVCard (String svnr) {
        // The id is kept even when its directory does not exist yet, so personalization can select
        // a card before writing its first file.
        this.svnr = svnr;
        return new File(context.getFilesDir(), svnr).exists();
    }

    public String getSelectedVCard() {
        return this.svnr;
    }

    public File getVCardDir() {
        return new File(context.getFilesDir(), this.svnr);
    }

    /**
     * A file that is not an EF maps straight to a name in the card directory. An EF sits in its
     * df's subdirectory, which is created here if missing, so even a read can leave an empty
     * directory behind.
     */
    public File getFile (FileID f) {
        File prefix = getVCardDir();
        if (!f.isEF()) {
            return new File(prefix, f.id);
        } else {
            File dir = new File(prefix, f.df.getPath());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return new File(dir, f.id);
        }
    }

    /**
     * Only EFs are written; any other FileID returns without writing or error. A
     * FileNotFoundException from opening the target becomes REFERENCE_DATA_NOT_FOUND naming the
     * file.
     */
    public void addFile (FileID f, byte[] data) throws HCEException {
        if (!f.isEF()) {
            return;
        }
        try {
            addFile(getFile(f), data);
        } catch (FileNotFoundException e) {
            throw new HCEException(StatusWord.REFERENCE_DATA_NOT_FOUND.label+" ("+f+")", e, StatusWord.REFERENCE_DATA_NOT_FOUND);
        }
    }

    /**
     * Records of a linear file are separate files named by record number, inside a directory at
     * the file's own path, so record 3 lands at that path plus "/3". Non-linear files are ignored.
     */
    public void addRecord (FileID f, int record, byte[] data) throws HCEException {
        if (!f.isLinear()) {
            return;
        }
        File dir = getFile(f);
        // A plain file left at that path is removed so the directory can take its place.
        if (!dir.isDirectory()) {
            dir.delete();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File rec = new File(dir, String.valueOf(record));
        try {
            addFile(rec, data);
        } catch (FileNotFoundException e) {
            throw new HCEException(StatusWord.RECORD_NOT_FOUND.label+" ("+f+")", e, StatusWord.RECORD_NOT_FOUND);
        }
    }

    /**
     * Stores the certificate's encoding in the card directory under the key label, the same path
     * getCVCertificate reads.
     */
    public void addCVCertificate (KeyID k, CardVerifiableCertificate c) throws HCEException {
        File prefix = getVCardDir();
        File cert = new File(prefix, k.label);
        try {
            addFile(cert, c.getEncoded());
        } catch (FileNotFoundException e) {
            throw new HCEException(StatusWord.REFERENCE_DATA_NOT_FOUND.label+" ("+k+")", e, StatusWord.REFERENCE_DATA_NOT_FOUND);
        } catch (CertificateEncodingException e) {
            throw new HCEException(StatusWord.GENERAL_ERROR.label, e, StatusWord.GENERAL_ERROR);
        }
    }



    /**
     * Replaces any existing file and writes all bytes in one call. FileNotFoundException is passed
     * through unchanged so each caller can map it to its own status word; other I/O errors become
     * GENERAL_ERROR.
     */
    public void addFile (File f, byte[] data) throws HCEException, FileNotFoundException {
        if (f.exists()) {
            f.delete();
        }
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(data);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new HCEException(StatusWord.GENERAL_ERROR.label, e, StatusWord.GENERAL_ERROR);
        }
    }

    /**
     * Record used by readRecord when asked for record 0; the value 0 itself means no current
     * record.
     */
    private int currentRecordNo;
    FileID currentFile;

    /**
     * Selecting by file alone resets the current record to 0.
     */
    public void select (FileID f) {
        select(f, 0);
    }

    public void select (FileID current, int currentRecordNo) {
        this.currentFile = current;
        this.currentRecordNo = currentRecordNo;
    }

    public FileID getCurrentFile() {
        return this.currentFile;
    }

    public FileID getCurrentDF() {
        if (currentFile == null) {
            return null;
        }
        if (currentFile.isEF()) {
            return this.currentFile.df;
        } else {
            return currentFile;
        }
    }

    public byte[] readRecord(FileID rec, int recordNo, int le) throws HCEException {
        // recordNo 0 reads the current record, and is rejected while none is selected.
        if (recordNo == 0 && this.currentRecordNo == 0) {
            throw new HCEException("No current record", StatusWord.RECORD_NOT_FOUND);
        }
        File f = getFile(rec);
        // The path is built the way addRecord names records, so record 2 resolves to the file's
        // path plus "/2"; le 0 returns the whole record.
        String filePath = f.getPath()+"/"+(recordNo == 0 ? this.currentRecordNo : recordNo);
        try {
            return readFileChannel(filePath, 0, le);
        } catch (NoSuchFileException e) {
            throw new HCEException("File "+filePath+" not found", e, StatusWord.RECORD_NOT_FOUND);
        } catch (IOException e) {
            throw new HCEException("Reading file "+filePath+" failed", e, StatusWord.GENERAL_ERROR);
        }
    }
    public byte[] readBinary(FileID file) throws HCEException {
        return readBinary(file, 0, 0);
    }

    /**
     * Returns null when nothing was stored under the label, so callers can tell absence from an
     * unreadable or unparsable file, which raises GENERAL_ERROR.
     */
    public CardVerifiableCertificate getCVCertificate (KeyID key) throws HCEException {
        File prefix = getVCardDir();
        File cert = new File(prefix, key.label);
        try {
            byte[] cvcBytes = readFileChannel(cert.getPath(), 0, 0);
            return new CardVerifiableCertificate(cvcBytes);
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException | CertificateException e) {
            throw new HCEException("Error parsing Certificate "+key, e, StatusWord.GENERAL_ERROR);
        }
    }


    public byte[] readBinary(FileID file, int offset, int le) throws HCEException {
        return readBinary(getFile(file), offset, le);
    }

    /**
     * Missing files map to REFERENCE_DATA_NOT_FOUND here, whereas readRecord reports
     * RECORD_NOT_FOUND.
     */
    private byte[] readBinary(File f, int offset, int le) throws HCEException {
        try {
            return readFileChannel(f.getPath(), offset, le);
        } catch (NoSuchFileException e) {
            throw new HCEException("File " + f.getPath() + " not found", e, StatusWord.REFERENCE_DATA_NOT_FOUND);
        } catch (IOException e) {
            throw new HCEException("Reading file " + f.getPath() + " failed", e, StatusWord.GENERAL_ERROR);
        }
    }

    /**
     * Reads from offset to the end of the file, capped at le when le is positive; le 0 means no
     * cap. For a 10-byte file at offset 4, le 0 gives 6 bytes and le 3 gives 3 bytes. An offset
     * equal to the size gives an empty array, while one beyond it raises WRONG_P1_P2.
     */
    private byte[] readFileChannel (String path, int offset, int le) throws IOException, HCEException {
        try (FileChannel channel = (FileChannel) Files.newByteChannel(Paths.get(path), StandardOpenOption.READ)) {
            int fileSize = (int) channel.size();

            if (offset > fileSize) {
                throw new HCEException("Offset addresses a byte beyond the end of file", StatusWord.WRONG_P1_P2);
            }

            int length = fileSize-offset;
            if (le > 0 && length > le) {
                length = le;
            }

            ByteBuffer buf = ByteBuffer.allocate(length);
            channel.position(offset);
            channel.read(buf);
            return buf.array();
        }
    }

    public static boolean deleteVCard (Context c, String svnr) {
        return delete(new File(c.getFilesDir(), svnr));
    }

    /**
     * Deletes depth first, because File.delete only removes an empty directory. Only the result
     * for the top-level file is returned, and a null listing is skipped.
     */
    public static boolean delete(File file){
        if(file.isDirectory()){
            File[] list = file.listFiles();
            if(list != null) {
                for(File f : list){
                    delete(f);
                }
            }
        }
        return file.delete();
    }
}
