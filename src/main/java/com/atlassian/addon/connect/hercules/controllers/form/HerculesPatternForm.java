package com.atlassian.addon.connect.hercules.controllers.form;

import play.data.validation.Constraints;

import lombok.Getter;
import lombok.Setter;

/**
 * The URL of a pattern source to add.
 */
@Getter
@Setter
public class HerculesPatternForm {

    @Constraints.Required
    public String patternSourceURL;
}
