/*
 * Builds a small tar archive by hand, gzips it in memory and unpacks it through FileUtil into a
 * temporary folder. Regular files land at their paths, with a ustar prefix joined in front of the
 * name. A symbolic link entry leaves no file behind.
 */
package com.brivovia.gamecenter.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivovia.gamecenter.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiniArchiverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** One tar entry: a ustar header, then the data padded to 512-byte blocks. */
    private static void entry(ByteArrayOutputStream tar, String prefix, String name, char type, byte[] data) {
        byte[] header = new byte[512];
        // Name at offset 0, size as 11 octal digits at 124, type flag at 156, the ustar magic at
        // 257 and the name prefix at 345.
        System.arraycopy(name.getBytes(), 0, header, 0, name.length());
        byte[] size = String.format("%011o", data.length).getBytes();
        System.arraycopy(size, 0, header, 124, size.length);
        header[156] = (byte) type;
        System.arraycopy("ustar".getBytes(), 0, header, 257, 5);
        System.arraycopy(prefix.getBytes(), 0, header, 345, prefix.length());
        tar.write(header, 0, 512);
        tar.write(data, 0, data.length);
        // Pads the data to a whole block: 1300 bytes leave 1300 % 512 = 276, so 236 zero bytes
        // follow for 1536 in all; 0 bytes give (512 - 0) % 512 = 0 padding.
        tar.write(new byte[(512 - data.length % 512) % 512], 0, (512 - data.length % 512) % 512);
    }

    @Test
    public void tarGzUnpacksIntoTheFolder() throws Exception {
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        // Type flags as in tar: '5' a directory, '0' a regular file, '2' a symbolic link.
        entry(tar, "", "index/", '5', new byte[0]);
        entry(tar, "", "index/index.json", '0', "{\"status\":200}".getBytes("utf-8"));
        entry(tar, "", "index/link", '2', new byte[0]);
        // 1300 bytes span three blocks; the cast wraps i to repeat 0 to 255, so a misplaced block
        // would show in the comparison.
        byte[] big = new byte[1300];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) i;
        }
        // The prefix index/img joined with banner.png must give index/img/banner.png.
        entry(tar, "index/img", "banner.png", '0', big);
        // Two zero blocks end the archive.
        tar.write(new byte[1024], 0, 1024);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(gz);
        out.write(tar.toByteArray());
        out.close();

        File dir = tmp.newFolder("home");
        // as HomeIndexDataHelper unpacks its bundled index: FileUtil picks the gzip branch
        FileUtil.unarchiveFile(new ByteArrayInputStream(gz.toByteArray()), dir);

        assertEquals("{\"status\":200}", new String(Files.readAllBytes(new File(dir, "index/index.json").toPath()), "utf-8"));
        byte[] banner = Files.readAllBytes(new File(dir, "index/img/banner.png").toPath());
        assertTrue(java.util.Arrays.equals(big, banner));
        assertTrue(!new File(dir, "index/link").exists());
    }
}
