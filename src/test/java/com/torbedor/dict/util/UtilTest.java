package com.torbedor.dict.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrenix.wordsearchlib.Base64Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Unzip, the file and text checks, Base64, the host version. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    @Test
    public void unzipsBesideTheArchiveAndSkipsEntriesThatEscapeIt() throws Exception {
        File dir = tmp.newFolder("out");
        File archive = new File(dir, "dict.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            put(zip, "words.txt", "书");
            put(zip, "../out2/evil.txt", "x");
            zip.putNextEntry(new ZipEntry("sub/"));
            zip.closeEntry();
            put(zip, "sub/more.txt", "读书");
        }
        ZipUtil.unzip(archive.getPath());
        assertEquals("书", new String(Files.readAllBytes(new File(dir, "words.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("读书", new String(Files.readAllBytes(new File(dir, "sub/more.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(tmp.getRoot(), "out2/evil.txt").exists());
    }

    @Test
    public void fileAndTextChecks() throws Exception {
        File file = tmp.newFile("a.txt");
        assertTrue(ZipUtil.isExist(file.getPath()));
        assertFalse(ZipUtil.isExist(tmp.getRoot().getPath()));
        assertFalse(ZipUtil.isExist("NULL"));
        assertTrue(ZipUtil.isEmptyNull(" "));
        assertFalse(ZipUtil.isEmptyNull(" null "));
        assertFalse(ZipUtil.delete(tmp.getRoot().getPath()));
        assertFalse(ZipUtil.delete(""));
        assertTrue(ZipUtil.delete(file.getPath()));
        assertFalse(file.exists());
    }

    @Test
    public void chineseAndPunctuation() {
        assertTrue(Util.isChinese("a书"));
        assertFalse(Util.isChinese("hello，"));
        assertFalse(Util.isChinese(null));
        for (char c : "。、，！？：；“”.,!?'\"".toCharArray()) {
            assertTrue(String.valueOf(c), Util.isPunctuation(c));
        }
        for (char c : "a书 -(".toCharArray()) {
            assertFalse(String.valueOf(c), Util.isPunctuation(c));
        }
    }

    @Test
    public void hostVersionComesFromTheHostApi() {
        assertEquals(7210000, Util.getVersionCode());
        assertEquals("getAPIVersion", Util.getMethod(com.torbedor.iReader.plugin.PluginRely.class, "getAPIVersion").getName());
        assertEquals("toString", Util.getMethod(Util.class, "toString").getName());
    }

    @Test
    public void base64RoundTripsChinese() throws Exception {
        assertEquals("5Lmm", Base64Utils.encodeWord("书"));
        assertEquals("读书 ok", Base64Utils.decodeWord(Base64Utils.encodeWord("读书 ok")));
        assertEquals("读书", Base64Utils.decodeWord(Base64Utils.encodeWord("读书".getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)));
    }
}
