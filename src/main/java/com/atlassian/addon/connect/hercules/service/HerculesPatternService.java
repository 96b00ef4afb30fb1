package com.atlassian.addon.connect.hercules.service;

import com.atlassian.addon.connect.hercules.controllers.form.HerculesPatternForm;
import com.atlassian.addon.connect.hercules.service.model.PatternSource;
import com.atlassian.addon.connect.hercules.service.model.VoteReport;
import com.atlassian.connect.play.java.AcHost;
import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.sisyphus.SisyphusPatternSource;

import play.data.Form;

public interface HerculesPatternService {

    static class Votes {
        public static int UP_VOTED = 1;
        public static int DOWN_VOTED = -1;
        public static int NO_RATING = 0;
    }

    public SisyphusPatternSource getPatterns(String userId, AcHost acHost, Long projectId);

    /**
     * Returns all the pattern sources of the given tenant.
     */
    public Iterable<PatternSource> getAllPatterns(String userId, AcHost acHost);

    /**
     * Validates the pattern from the form, if it is valid, add it to the system. Invalid patterns will be returned inside a Form. Upon return, the pattern source is fully
     * loaded.
     */
    public Either<Form<HerculesPatternForm>, PatternSource> validateAndAdd(String userId, AcHost acHost, Form<HerculesPatternForm> form);

    /**
     * Synchronises each pattern source in the system.
     */
    public void synchronizeAllSources();

    /**
     * Returns the vote report for a specific pattern source
     */
    Option<VoteReport> getVoteReport(String userId, AcHost acHost, Long sourceId);

}
