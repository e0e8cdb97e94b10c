// Stand-in for the host platform: a file to upload to the file service.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {

    private String name;
    private String path;
    private InputStream inputStream;

    public FileItem(String name, String path, InputStream inputStream) {
        this.name = name;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
