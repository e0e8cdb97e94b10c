/*
 * Checks how chat files are stored, listed and signed for download, and how a preset agent avatar
 * is copied from the platform. Files enter through the host's file-save command via save, which
 * turns the JSON reply into a FileInfo; the tests then read the bytes from the file service's data
 * directory under the URL's path. The avatar test first starts the host's servers. It then points
 * the domain.contextUrl system property at a port with nothing listening, and restores the
 * property afterwards.
 */
package kd.ai.gai.core.service.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.GaiHost;
import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.domain.dto.agent.FileInfo;

class FileServiceTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
    }

    /** A file the page put in the temp cache, saved as the start's file-save does. */
    private static FileInfo save(String name, String type, String text) {
        return JSON.parseObject(GaiHost.run("file-save " + name + " " + type + " " + text), FileInfo.class);
    }

    @Test
    void fileFromTheTempCacheIsStoredListedAndSignedForDownload() throws Exception {
        FileInfo saved = save("receipt.txt", "text/plain", "Taxi 23.50 EUR");
        // The signed URL is the storage path followed by a query string. Cutting at the first ?
        // leaves the path, which ends in the file id and the file name.
        String path = saved.getFileUrl().substring(0, saved.getFileUrl().indexOf('?'));
        assertTrue(path.endsWith("/" + saved.getId() + "/receipt.txt"));
        // The file at that path under the data directory must hold exactly the UTF-8 bytes given
        // to file-save.
        assertArrayEquals("Taxi 23.50 EUR".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(kd.bos.fileservice.FileService.dataDir().resolve(path)));
        assertTrue(saved.getFileUrl().contains("kdedcba=") && saved.getFileUrl().contains("&kdcdc=1"));
        // queryFileUrl reports 14 bytes, the UTF-8 length of the 14 ASCII characters saved.
        assertEquals(14L, FileService.queryFileUrl(saved.getId()).getFileSize());
    }

    @Test
    void listHasOnlyStoredFilesAndPreviewsOtherTypesWithTheDownloadUrl() {
        FileInfo saved = save("notes.md", "text/markdown", "notes");
        // 19999 names no stored file, so it is dropped and the list holds only notes.md.
        List<FileInfo> list = FileService.queryFileList(Arrays.asList(saved.getId(), 19999L));
        assertEquals(1, list.size());
        assertEquals("notes.md", list.get(0).getName());
        // For this markdown file, the preview URL is the same as the download URL.
        assertEquals(list.get(0).getFileUrl(), list.get(0).getPreviewUrl());
    }

    @Test
    void systemAgentAvatarIsFetchedFromThePlatformAndStored() throws Exception {
        // the start serves the platform's images at domain.contextUrl
        GaiHost.startServers();
        String stored = GaiHost.run("avatar dataanalysis");
        // The command's reply begins with the stored picture URL, which runs up to the first
        // space.
        String picture = stored.substring(0, stored.indexOf(' '));
        assertTrue(picture.endsWith("/gai/gai_agent/images/kingdee/gai/images/pc/agent/avatar/common_agent.png?kdcdc=1"), stored);
        // The picture's path, without the leading slash and the query string, resolved under the
        // data directory starts with the PNG signature bytes.
        byte[] png = Files.readAllBytes(kd.bos.fileservice.FileService.dataDir().resolve(picture.substring(1, picture.indexOf('?'))));
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));

        // nothing at the platform's address: no picture
        String before = System.getProperty("domain.contextUrl");
        // Binding port 0 picks a free port. Closing the socket at once leaves nothing listening
        // there, so any fetch from that address fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("domain.contextUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/ierp/");
        }
        try {
            // When the image cannot be fetched, uploadPresetPicture2ImageServer returns null
            // instead of a picture URL.
            assertNull(PictureAvatarService.uploadPresetPicture2ImageServer("/kingdee/missing.png"));
        } finally {
            // Restoring the earlier value, or clearing the property if it was unset, keeps the
            // unreachable address from reaching later tests.
            if (before == null) {
                System.clearProperty("domain.contextUrl");
            } else {
                System.setProperty("domain.contextUrl", before);
            }
        }
    }
}
