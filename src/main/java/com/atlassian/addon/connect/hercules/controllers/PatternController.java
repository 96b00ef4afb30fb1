/*
 * Lets the tenant's users manage pattern sources through HerculesPatternService. Adding binds a
 * form and hands it over, answering 400 with its errors or 200 with the saved value through
 * JsonResults. Listing returns the patterns for the current user and host. A refresh re-reads all
 * sources at once, the same call Global's hourly task makes, and then answers the list. A vote
 * report for an unknown source answers 404.
 */
package com.atlassian.addon.connect.hercules.controllers;

import com.atlassian.addon.connect.hercules.controllers.form.HerculesPatternForm;
import com.atlassian.addon.connect.hercules.service.HerculesPatternService;
import com.atlassian.addon.connect.hercules.service.model.VoteReport;
import com.atlassian.connect.play.java.AC;
import com.atlassian.fugue.Option;

import javax.inject.Inject;

import play.data.Form;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Result;

/**
 * Pattern sources: add, list, refresh and their vote reports.
 */
public class PatternController extends Controller {

    private final HerculesPatternService patternService;

    @Inject
    public PatternController(HerculesPatternService patternService) {
        this.patternService = patternService;
    }

    public Result list() {
        return ok(Json.toJson(patternService.getAllPatterns(AC.getUser().getOrNull(), AC.getAcHost())));
    }

    public Result add() {
        Form<HerculesPatternForm> form = Form.form(HerculesPatternForm.class).bindFromRequest();
        return JsonResults.of(patternService.validateAndAdd(AC.getUser().getOrNull(), AC.getAcHost(), form));
    }

    public Result refresh() {
        patternService.synchronizeAllSources();
        return list();
    }

    public Result voteReport(Long sourceId) {
        Option<VoteReport> report = patternService.getVoteReport(AC.getUser().getOrNull(), AC.getAcHost(), sourceId);
        return JsonResults.of(report);
    }
}
