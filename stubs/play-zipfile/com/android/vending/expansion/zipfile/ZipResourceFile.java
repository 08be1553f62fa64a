/*
 * Stand-in for the app store's expansion zip-file library: reads the entries of an expansion
 * zip and opens their data. Written because that library is not served by any package registry
 * here. Handles STORED and DEFLATED entries of plain (non-zip64) zip files.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Reads the central directory of one zip file when constructed, checks each entry's local header
 * and data bounds, and keeps the entries by exact name in directory order. Streams then read
 * STORED bytes directly, or inflate DEFLATED bytes through a window bounded to the entry's
 * compressed length. The library can also layer patch files over the main one with addPatchFile,
 * so that later files replace entries of the same name. This stub reads a single file only.
 */
public class ZipResourceFile {
    private static final String TAG = "ZipResourceFile";

    static final int METHOD_STORED = 0;
    static final int METHOD_DEFLATED = 8;

    private static final long SIG_LOCAL_HEADER = 0x04034b50L;
    private static final long SIG_CENTRAL_HEADER = 0x02014b50L;
    private static final long SIG_END_OF_CENTRAL_DIR = 0x06054b50L;
    private static final int LOCAL_HEADER_LEN = 30;
    private static final int CENTRAL_HEADER_LEN = 46;
    private static final int END_OF_CENTRAL_DIR_LEN = 22;
    private static final int MAX_COMMENT_LEN = 0xffff;

    public static final class ZipEntryRO {
        public final File mFile;
        public final String mZipFileName;
        public final String mFileName;
        public final int mMethod;
        public final long mCRC32;
        public final long mCompressedLength;
        public final long mUncompressedLength;
        public final long mLocalHdrOffset;
        /** Where the entry's data starts in the zip file. */
        public final long mOffset;

        ZipEntryRO(File file, String fileName, int method, long crc32, long compressedLength,
                long uncompressedLength, long localHdrOffset, long offset) {
            mFile = file;
            mZipFileName = file.getPath();
            mFileName = fileName;
            mMethod = method;
            mCRC32 = crc32;
            mCompressedLength = compressedLength;
            mUncompressedLength = uncompressedLength;
            mLocalHdrOffset = localHdrOffset;
            mOffset = offset;
        }

        public String getZipFileName() {
            return mZipFileName;
        }
    }

    private final File mFile;
    private final Map<String, ZipEntryRO> mEntries = new LinkedHashMap<String, ZipEntryRO>();

    public ZipResourceFile(String zipFileName) throws IOException {
        mFile = new File(zipFileName);
        RandomAccessFile raf = new RandomAccessFile(mFile, "r");
        try {
            readCentralDirectory(raf);
        } finally {
            raf.close();
        }
    }

    private void readCentralDirectory(RandomAccessFile raf) throws IOException {
        long fileLength = raf.length();
        if (fileLength < END_OF_CENTRAL_DIR_LEN) {
            throw new IOException("not a zip file (too short): " + mFile);
        }

        // The end record sits at the very end, followed only by an optional comment.
        int tailLength = (int) Math.min(fileLength, END_OF_CENTRAL_DIR_LEN + MAX_COMMENT_LEN);
        long tailStart = fileLength - tailLength;
        byte[] tail = new byte[tailLength];
        raf.seek(tailStart);
        raf.readFully(tail);
        int eocd = -1;
        for (int i = tailLength - END_OF_CENTRAL_DIR_LEN; i >= 0; i--) {
            if (readInt(tail, i) == SIG_END_OF_CENTRAL_DIR) {
                eocd = i;
                break;
            }
        }
        if (eocd < 0) {
            throw new IOException("not a zip file (no end of central directory): " + mFile);
        }
        int entryCount = readShort(tail, eocd + 10);
        long dirSize = readInt(tail, eocd + 12);
        long dirOffset = readInt(tail, eocd + 16);
        if (entryCount == 0xffff || dirSize == 0xffffffffL || dirOffset == 0xffffffffL) {
            throw new IOException("zip64 files are not supported: " + mFile);
        }
        if (dirOffset + dirSize > tailStart + eocd) {
            throw new IOException("bad central directory bounds in " + mFile);
        }

        byte[] dir = new byte[(int) dirSize];
        raf.seek(dirOffset);
        raf.readFully(dir);
        byte[] local = new byte[LOCAL_HEADER_LEN];
        int pos = 0;
        for (int i = 0; i < entryCount; i++) {
            if (pos + CENTRAL_HEADER_LEN > dir.length || readInt(dir, pos) != SIG_CENTRAL_HEADER) {
                throw new IOException("bad central directory entry " + i + " in " + mFile);
            }
            int method = readShort(dir, pos + 10);
            long crc = readInt(dir, pos + 16);
            long compressed = readInt(dir, pos + 20);
            long uncompressed = readInt(dir, pos + 24);
            int nameLength = readShort(dir, pos + 28);
            int extraLength = readShort(dir, pos + 30);
            int commentLength = readShort(dir, pos + 32);
            long localOffset = readInt(dir, pos + 42);
            if (pos + CENTRAL_HEADER_LEN + nameLength > dir.length) {
                throw new IOException("bad central directory entry " + i + " in " + mFile);
            }
            String name = new String(dir, pos + CENTRAL_HEADER_LEN, nameLength, "UTF-8");
            pos += CENTRAL_HEADER_LEN + nameLength + extraLength + commentLength;

            // The local header's name and extra lengths may differ from the central copy.
            if (localOffset + LOCAL_HEADER_LEN > dirOffset) {
                throw new IOException("bad local header offset for " + name + " in " + mFile);
            }
            raf.seek(localOffset);
            raf.readFully(local);
            if (readInt(local, 0) != SIG_LOCAL_HEADER) {
                throw new IOException("bad local header for " + name + " in " + mFile);
            }
            long dataOffset = localOffset + LOCAL_HEADER_LEN + readShort(local, 26) + readShort(local, 28);
            if (dataOffset + compressed > dirOffset) {
                throw new IOException("entry data out of bounds for " + name + " in " + mFile);
            }
            mEntries.put(name, new ZipEntryRO(mFile, name, method, crc, compressed, uncompressed,
                    localOffset, dataOffset));
        }
    }

    private static int readShort(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static long readInt(byte[] b, int off) {
        return (readShort(b, off) | ((long) readShort(b, off + 2) << 16)) & 0xffffffffL;
    }

    public ZipEntryRO[] getAllEntries() {
        return mEntries.values().toArray(new ZipEntryRO[mEntries.size()]);
    }

    /** The entry's uncompressed data. */
    public InputStream getInputStream(String assetPath) throws IOException {
        // A missing entry throws FileNotFoundException here, while the library's getInputStream
        // returns null, so callers that test for null get an exception instead.
        ZipEntryRO entry = mEntries.get(assetPath);
        if (entry == null) {
            throw new FileNotFoundException("no entry " + assetPath + " in " + mFile);
        }
        FileInputStream in = new FileInputStream(mFile);
        in.getChannel().position(entry.mOffset);
        InputStream data = new BoundedInputStream(in, entry.mCompressedLength);
        if (entry.mMethod == METHOD_STORED) {
            return data;
        }
        if (entry.mMethod == METHOD_DEFLATED) {
            return new EntryInflaterStream(data);
        }
        data.close();
        throw new IOException("unsupported compression method " + entry.mMethod + " for " + assetPath);
    }

    /** A descriptor over a stored entry's bytes in the zip file; null for missing or compressed entries. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        ZipEntryRO entry = mEntries.get(assetPath);
        if (entry == null) {
            Log.w(TAG, "no entry " + assetPath + " in " + mFile);
            return null;
        }
        if (entry.mMethod != METHOD_STORED) {
            Log.w(TAG, "entry " + assetPath + " is compressed, no file descriptor possible");
            return null;
        }
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry.mOffset, entry.mUncompressedLength);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "cannot open " + mFile + ": " + e);
            return null;
        }
    }

    /** Reads at most a given number of bytes from the underlying stream. */
    private static final class BoundedInputStream extends FilterInputStream {
        private long mRemaining;

        BoundedInputStream(InputStream in, long length) {
            super(in);
            mRemaining = length;
        }

        @Override
        public int read() throws IOException {
            if (mRemaining <= 0) {
                return -1;
            }
            int b = in.read();
            if (b >= 0) {
                mRemaining--;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (mRemaining <= 0) {
                return -1;
            }
            int n = in.read(b, off, (int) Math.min(len, mRemaining));
            if (n > 0) {
                mRemaining -= n;
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = in.skip(Math.min(n, mRemaining));
            mRemaining -= skipped;
            return skipped;
        }

        @Override
        public int available() throws IOException {
            return (int) Math.min(in.available(), mRemaining);
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }

    /** Inflates raw deflate data; frees the inflater on close. */
    private static final class EntryInflaterStream extends InflaterInputStream {
        private boolean mInputEnded;

        EntryInflaterStream(InputStream in) {
            super(in, new Inflater(true), 8192);
        }

        @Override
        protected void fill() throws IOException {
            if (mInputEnded) {
                throw new EOFException("unexpected end of compressed entry data");
            }
            len = in.read(buf, 0, buf.length);
            if (len == -1) {
                // Raw inflate may want one byte past the data to finish.
                buf[0] = 0;
                len = 1;
                mInputEnded = true;
            }
            inf.setInput(buf, 0, len);
        }

        @Override
        public void close() throws IOException {
            super.close();
            inf.end();
        }
    }
}
