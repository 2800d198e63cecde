package com.fenrebex.trackkit.server.track;

import java.io.File;

/**
 * A file to upload and the name it is sent under.
 */
public class ServerSendFile {
    private File file = null;
    private String name = null;
    private String md5 = null;

    public ServerSendFile(File file, String name, String md5) {
        this.file = file;
        this.name = name;
        this.md5 = md5;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }
}
