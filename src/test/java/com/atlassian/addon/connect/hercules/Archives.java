/*
 * Builds archive bytes in memory for tests. gzip and bzip2 wrap a single content, while zip, tar
 * and rar write one entry per map entry, in the map's iteration order. Calls nest, so
 * gzip(tar(entries)) gives a tar.gz. Everything is written to a ByteArrayOutputStream, so nothing
 * touches the disk.
 */
package com.atlassian.addon.connect.hercules;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.bzip2.CBZip2OutputStream;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;

/**
 * Writes the archives the scans read. Entries are given as name to content, dated ENTRY_TIME unless the zip's times
 * name another.
 */
final class Archives {

    static final long ENTRY_TIME = 1398938400000L; // 2014-05-01 10:00 UTC

    private Archives() {
    }

    /**
     * close() finishes the deflate stream and writes the trailer, so the bytes are taken only
     * after it.
     */
    static byte[] gzip(byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(content);
        gzip.close();
        return out.toByteArray();
    }

    static byte[] bzip2(byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // CBZip2OutputStream does not write the leading "BZ" itself, so the two letters are put in
        // front here.
        out.write('B');
        out.write('Z');
        OutputStream bzip2 = new CBZip2OutputStream(out);
        bzip2.write(content);
        bzip2.close();
        return out.toByteArray();
    }

    static byte[] zip(Map<String, byte[]> entries, Map<String, Long> times) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each entry takes its time from the times map, or ENTRY_TIME when the map has none; zip
        // stores times at two-second precision.
        ZipOutputStream zip = new ZipOutputStream(out);
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            ZipEntry zipEntry = new ZipEntry(entry.getKey());
            zipEntry.setTime(time(times, entry.getKey()));
            zip.putNextEntry(zipEntry);
            zip.write(entry.getValue());
            zip.closeEntry();
        }
        zip.close();
        return out.toByteArray();
    }

    static byte[] tar(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TarOutputStream tar = new TarOutputStream(out);
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            TarEntry tarEntry = new TarEntry(entry.getKey());
            // The size goes into the tar header that putNextEntry writes, so it is set before the
            // data and must equal the number of bytes written.
            tarEntry.setSize(entry.getValue().length);
            tarEntry.setModTime(ENTRY_TIME);
            tar.putNextEntry(tarEntry);
            tar.write(entry.getValue());
            tar.closeEntry();
        }
        tar.close();
        return out.toByteArray();
    }

    /**
     * A RAR 4 archive with stored (uncompressed) entries: the marker, a main header, a file header and the data for
     * each entry, and an end block.
     */
    static byte[] rar(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
        // The main header carries six zero bytes of fields.
        rarBlock(out, 0x73, 0, new byte[6]);
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            // US_ASCII turns any non-ASCII character into '?', so entry names should be plain
            // ASCII.
            byte[] name = entry.getKey().getBytes(StandardCharsets.US_ASCII);
            byte[] data = entry.getValue();
            CRC32 crc = new CRC32();
            crc.update(data);
            // The fixed fields take 25 bytes before the name: two 4-byte sizes, one byte, the
            // 4-byte data CRC, the 4-byte time, two bytes, the 2-byte name length and a 4-byte
            // attribute field. For "app.log" that makes 32.
            ByteBuffer header = ByteBuffer.allocate(25 + name.length).order(ByteOrder.LITTLE_ENDIAN);
            // Both size fields hold data.length because the data is stored as it is.
            header.putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue()).putInt(dosTime(ENTRY_TIME))
                    .put((byte) 20).put((byte) 0x30).putShort((short) name.length).putInt(0x20).put(name);
            rarBlock(out, 0x74, 0x8000, header.array());
            // The data follows its file header directly, with no padding or separator.
            out.write(data);
        }
        // The end block has no fields, so its size field is 7.
        rarBlock(out, 0x7B, 0x4000, new byte[0]);
        return out.toByteArray();
    }

    private static void rarBlock(ByteArrayOutputStream out, int type, int flags, byte[] fields) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(5 + fields.length).order(ByteOrder.LITTLE_ENDIAN);
        // The size field counts the whole block header: two CRC bytes, the type byte, two flag
        // bytes and two size bytes, 7 in all, plus the fields. For the main header's six bytes it
        // is 13.
        header.put((byte) type).putShort((short) flags).putShort((short) (7 + fields.length)).put(fields);
        // The CRC covers everything after the two CRC bytes, so it is computed before they are
        // written.
        CRC32 crc = new CRC32();
        crc.update(header.array());
        // write(int) keeps only the low eight bits, so these two calls write the low 16 bits of
        // the CRC, low byte first.
        out.write((int) crc.getValue());
        out.write((int) crc.getValue() >> 8);
        out.write(header.array());
    }

    private static int dosTime(long time) {
        // Calendar.getInstance() uses the default time zone, so the packed fields follow the local
        // time of the instant rather than UTC.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Packs years since 1980, month, day, hour, minute and half the seconds into one int.
        // Seconds are divided by two, so 10:00:59 gives 10 << 11 = 20480 for the hour plus 29 for
        // the seconds.
        return (calendar.get(Calendar.YEAR) - 1980) << 25 | (calendar.get(Calendar.MONTH) + 1) << 21
                | calendar.get(Calendar.DAY_OF_MONTH) << 16 | calendar.get(Calendar.HOUR_OF_DAY) << 11
                | calendar.get(Calendar.MINUTE) << 5 | calendar.get(Calendar.SECOND) / 2;
    }

    private static long time(Map<String, Long> times, String name) {
        // Unboxes the stored Long: a name mapped to null would throw, while an absent name falls
        // back to ENTRY_TIME.
        return times.containsKey(name) ? times.get(name) : ENTRY_TIME;
    }
}
