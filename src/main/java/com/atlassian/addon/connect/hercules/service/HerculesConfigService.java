package com.atlassian.addon.connect.hercules.service;

import com.atlassian.addon.connect.hercules.controllers.form.HerculesPropertiesForm;
import com.atlassian.addon.connect.hercules.service.model.Configuration;
import com.atlassian.connect.play.java.AcHost;
import com.atlassian.fugue.Option;

import play.data.Form;

/**
 * The service class for interacting with HerculesConfiguration
 *
 */
public interface HerculesConfigService {

    /**
     * Tries to validate and save the configuration information
     *
     * @param form the POJO represented as a form wrapper
     * @return an option of the form with its errors
     */
    Option<Form<HerculesPropertiesForm>> validateAndSave(String userId, AcHost acHost, Form<HerculesPropertiesForm> form);

    /**
     * Reads the stored configuration of one JIRA host; unlike validateAndSave, it takes no user
     * id.
     */
    Configuration getConfig(AcHost acHost);

}
