// Stand-in for the host platform: the attachment and image file services (one data folder).
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService FILE_SERVICE = new FileService();

    public static FileService getAttachmentFileService() {
        return FILE_SERVICE;
    }

    public static FileService getImageFileService() {
        return FILE_SERVICE;
    }
}
