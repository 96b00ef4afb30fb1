package com.atlassian.addon.connect.hercules.controllers;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.google.common.base.Function;

import play.data.Form;
import play.libs.Json;
import play.mvc.Result;
import play.mvc.Results;

/**
 * What the services give back, as JSON answers.
 */
final class JsonResults {

    private JsonResults() {
    }

    /**
     * A form with errors answers 400 with the errors; a saved value answers 200 with the value.
     */
    static <F> Result of(Either<Form<F>, ?> result) {
        return result.fold(new Function<Form<F>, Result>() {
            @Override
            public Result apply(Form<F> form) {
                return Results.badRequest(form.errorsAsJson());
            }
        }, new Function<Object, Result>() {
            @Override
            public Result apply(Object value) {
                return Results.ok(Json.toJson(value));
            }
        });
    }

    /**
     * Nothing found answers 404.
     */
    static Result of(Option<?> result) {
        return result.isDefined() ? Results.ok(Json.toJson(result.get())) : Results.notFound();
    }
}
