/*
 * Holds one attachment's id, file name, creation date, local file and content URI. The constructor
 * sets every field, and only the local file can be replaced afterwards, through setFile.
 */
package com.atlassian.addon.connect.hercules.jira.model;

import java.io.File;
import java.net.URI;

public class Attachment {

    private Long id;

    private String filename;

    private RenderedDate created;

    private File file;

    private URI contentUrl;

    public Attachment(Long id, String filename, RenderedDate created, File file, URI contentUrl) {
        this.id = id;
        this.filename = filename;
        this.created = created;
        this.file = file;
        this.contentUrl = contentUrl;
    }

    public Long getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public File getFile() {
        return file;
    }

    public URI getContentUrl() {
        return contentUrl;
    }

    /**
     * Replaces the local file after construction; until this is called, getFile returns whatever
     * the constructor was given.
     */
    public void setFile(File file) {
        this.file = file;
    }

    public RenderedDate getCreated() {
        return created;
    }
}
