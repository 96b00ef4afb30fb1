/*
 * Serves the tenant's project configuration and scan limits as JSON. Each action reads the current
 * user and host from the Connect request context and passes them, with any bound form, to
 * HerculesAdminService or HerculesConfigService. What comes back becomes a 200, 400 or 404 answer.
 * Forms are bound from the request here but validated by the services, which give back either the
 * form with its errors or the saved value; JsonResults turns that choice into the answer. Removing
 * a project and saving limits answer with the fresh list or limits rather than a bare status.
 */
package com.atlassian.addon.connect.hercules.controllers;

import com.atlassian.addon.connect.hercules.controllers.form.HerculesProjectForm;
import com.atlassian.addon.connect.hercules.controllers.form.HerculesPropertiesForm;
import com.atlassian.addon.connect.hercules.service.HerculesAdminService;
import com.atlassian.addon.connect.hercules.service.HerculesConfigService;
import com.atlassian.connect.play.java.AC;
import com.atlassian.connect.play.java.AcHost;
import com.atlassian.fugue.Option;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.inject.Inject;

import play.data.Form;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Result;

/**
 * The configured projects and the scan limits of the tenant.
 */
public class AdminController extends Controller {

    private final HerculesAdminService adminService;
    private final HerculesConfigService configService;

    /**
     * Guice supplies both services when Global hands out controllers from its injector.
     */
    @Inject
    public AdminController(HerculesAdminService adminService, HerculesConfigService configService) {
        this.adminService = adminService;
        this.configService = configService;
    }

    /**
     * Answers an object with two keys, canAddProjects and projects, both asked of the admin
     * service for the same user and host.
     */
    public Result configurableProjects() {
        // A request without a user passes null as the user id to the services.
        String userId = AC.getUser().getOrNull();
        AcHost acHost = AC.getAcHost();
        ObjectNode json = Json.newObject();
        json.put("canAddProjects", adminService.canAddProjects(userId, acHost));
        json.put("projects", Json.toJson(adminService.getConfigurableProjects(userId, acHost)));
        return ok(json);
    }

    public Result list() {
        return ok(Json.toJson(adminService.getConfiguredProjects(AC.getUser().getOrNull(), AC.getAcHost())));
    }

    public Result add() {
        Form<HerculesProjectForm> form = Form.form(HerculesProjectForm.class).bindFromRequest();
        return JsonResults.of(adminService.validateAndAdd(AC.getUser().getOrNull(), AC.getAcHost(), form));
    }

    public Result edit() {
        Form<HerculesProjectForm> form = Form.form(HerculesProjectForm.class).bindFromRequest();
        return JsonResults.of(adminService.validateAndEdit(AC.getUser().getOrNull(), AC.getAcHost(), form));
    }

    public Result get(Long id) {
        return JsonResults.of(adminService.getConfigById(AC.getUser().getOrNull(), AC.getAcHost(), id));
    }

    public Result getByProject(Long projectId) {
        String userId = AC.getUser().getOrNull();
        AcHost acHost = AC.getAcHost();
        ObjectNode json = Json.newObject();
        json.put("configured", adminService.isProjectConfigured(userId, acHost, projectId));
        // getOrNull turns a missing configuration into null, which is written as JSON null, so an
        // unconfigured project still answers 200.
        json.put("configuration", Json.toJson(adminService.getProjectById(userId, acHost, projectId).getOrNull()));
        return ok(json);
    }

    public Result remove(Long id) {
        // Answers with the updated list, so the client can redraw without another request; an
        // unknown id still answers the list.
        adminService.remove(AC.getUser().getOrNull(), AC.getAcHost(), id);
        return list();
    }

    public Result limits() {
        return ok(Json.toJson(configService.getConfig(AC.getAcHost())));
    }

    public Result saveLimits() {
        Form<HerculesPropertiesForm> form = Form.form(HerculesPropertiesForm.class).bindFromRequest();
        // Unlike the project forms, the limits service answers an Option that holds the form only
        // when it has errors; none means saved, and the answer is then the stored limits as
        // limits() reads them.
        Option<Form<HerculesPropertiesForm>> errors = configService.validateAndSave(AC.getUser().getOrNull(), AC.getAcHost(), form);
        return errors.isDefined() ? badRequest(errors.get().errorsAsJson()) : limits();
    }
}
