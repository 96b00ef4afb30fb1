/*
 * Holds one issue's identity, dates, people, text and attachments; there are getters but no
 * setters, so each field keeps the value the constructor received.
 */
package com.atlassian.addon.connect.hercules.jira.model;

public class Issue {

    private Long id;

    private String key;

    private Long projectId;

    private RenderedDate created;

    private RenderedDate updated;

    private User reporter;

    private User assignee;

    private String summary;

    private String description;

    private Iterable<Attachment> attachments;

    /**
     * The parameter order differs from the field order: summary comes third, between key and
     * projectId. Positional callers must follow this signature, not the field list.
     */
    public Issue(Long id, String key, String summary, Long projectId, RenderedDate created, RenderedDate updated,
                 User reporter, User assignee, String description, Iterable<Attachment> attachments) {
        this.id = id;
        this.key = key;
        this.summary = summary;
        this.projectId = projectId;
        this.created = created;
        this.updated = updated;
        this.reporter = reporter;
        this.assignee = assignee;
        this.description = description;
        this.attachments = attachments;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public User getReporter() {
        return reporter;
    }

    public User getAssignee() {
        return assignee;
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the same Iterable the constructor received rather than a copy, so later changes to
     * the caller's underlying collection show through here.
     */
    public Iterable<Attachment> getAttachments() {
        return attachments;
    }

    public RenderedDate getCreated() {
        return created;
    }

    public RenderedDate getUpdated() {
        return updated;
    }

    public String getSummary() {
        return summary;
    }
}
