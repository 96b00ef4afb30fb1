package com.atlassian.addon.connect.hercules.controllers.form;

import lombok.Getter;
import lombok.Setter;

/**
 * The scan limits as entered: the attachment size in MB and the number of archive entries.
 */
@Getter
@Setter
public class HerculesPropertiesForm {

    public String attachmentMaxSize;

    public String archiveMaxEntryCount;
}
