package kd.ai.gai.core.service.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.bos.cache.CacheFactory;

class FileServiceTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
    }

    @Test
    void fileFromTheTempCacheIsStoredListedAndSignedForDownload() throws Exception {
        byte[] data = "Taxi 23.50 EUR".getBytes(StandardCharsets.UTF_8);
        CacheFactory.getCommonCacheFactory().getTempFileCache().put("tempfile/receipt", data);
        FileInfo info = file("receipt.txt", "text/plain", data.length);
        info.setFileUrl("tempfile/receipt");
        FileInfo saved = FileService.save(info);
        String path = saved.getFileUrl().substring(0, saved.getFileUrl().indexOf('?'));
        assertTrue(path.endsWith("/" + saved.getId() + "/receipt.txt"));
        assertArrayEquals(data, Files.readAllBytes(kd.bos.fileservice.FileService.dataDir().resolve(path)));
        assertTrue(saved.getFileUrl().contains("kdedcba=") && saved.getFileUrl().contains("&kdcdc=1"));
        assertEquals(14L, FileService.queryFileUrl(saved.getId()).getFileSize());
    }

    @Test
    void listHasOnlyStoredFilesAndPreviewsOtherTypesWithTheDownloadUrl() {
        FileInfo info = file("notes.md", "text/markdown", 5);
        info.setInputStream(new ByteArrayInputStream("notes".getBytes(StandardCharsets.UTF_8)));
        FileInfo saved = FileService.save(info);
        List<FileInfo> list = FileService.queryFileList(Arrays.asList(saved.getId(), 19999L));
        assertEquals(1, list.size());
        assertEquals("notes.md", list.get(0).getName());
        assertEquals(list.get(0).getFileUrl(), list.get(0).getPreviewUrl());
    }

    @Test
    void systemAgentAvatarIsFetchedFromThePlatformAndStored() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ierp/kingdee/gai/images/pc/agent/avatar/common_agent.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        String before = System.getProperty("domain.contextUrl");
        System.setProperty("domain.contextUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/ierp/");
        try {
            String picture = PictureAvatarService.getPictureByAgentName("dataanalysis");
            assertTrue(picture.endsWith("/gai/gai_agent/images/kingdee/gai/images/pc/agent/avatar/common_agent.png?kdcdc=1"), picture);
            String path = picture.substring(1, picture.indexOf('?'));
            assertArrayEquals(png, Files.readAllBytes(kd.bos.fileservice.FileService.dataDir().resolve(path)));
            // nothing at the platform's address: no picture
            server.stop(0);
            assertNull(PictureAvatarService.uploadPresetPicture2ImageServer("/kingdee/missing.png"));
        } finally {
            if (before == null) {
                System.clearProperty("domain.contextUrl");
            } else {
                System.setProperty("domain.contextUrl", before);
            }
            server.stop(0);
        }
    }

    private static FileInfo file(String name, String type, long size) {
        FileInfo info = new FileInfo();
        info.setName(name);
        info.setFileType(type);
        info.setFileSize(size);
        info.setPurpose("assistants");
        info.setSource("chat");
        return info;
    }
}
