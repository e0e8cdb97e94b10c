// Stand-in for the host platform: a file service keeping files under the data folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileService {

    // The data folder: system property gai.data.dir, default ./data.
    public static Path dataDir() {
        return Paths.get(System.getProperty("gai.data.dir", "data"));
    }

    // A path names a file relative to the data folder; a leading '/' is ignored.
    private Path resolve(String path) {
        String relative = path;
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        return dataDir().resolve(relative);
    }

    // Stores the stream under the item's path and gives back that path. The stream is left open.
    public String upload(FileItem item) {
        Path file = resolve(item.getPath());
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.copy(item.getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot store file " + item.getPath(), e);
        }
        return item.getPath();
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read file " + path, e);
        }
    }

    public void delete(String path) {
        try {
            Files.deleteIfExists(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot delete file " + path, e);
        }
    }
}
