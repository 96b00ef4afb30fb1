package com.atlassian.addon.connect.hercules.controllers.form;

import com.google.common.collect.Lists;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The configuration of one JIRA project. A group left empty lets everyone.
 */
@Getter
@Setter
public class HerculesProjectForm {

    public Long projectId;

    public List<Long> patternSourceIds = Lists.newArrayList();

    public String resultViewersGroup = "";

    public String resultCreatorsGroup = "";

    public boolean sendNotifications;
}
