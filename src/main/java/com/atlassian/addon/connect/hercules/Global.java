package com.atlassian.addon.connect.hercules;

import com.atlassian.addon.connect.hercules.service.HerculesModule;
import com.atlassian.addon.connect.hercules.service.HerculesPatternService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdDelegatingSerializer;
import com.fasterxml.jackson.databind.util.StdConverter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import play.Application;
import play.GlobalSettings;
import play.libs.Akka;
import play.libs.Json;
import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

/**
 * The start: creates the injector from HerculesModule, hands controllers out of it and refreshes the pattern
 * sources every hour, the age at which the pattern service treats them as stale.
 */
public class Global extends GlobalSettings {

    private static final FiniteDuration SYNCHRONIZE_INTERVAL = Duration.create(1, TimeUnit.HOURS);

    private Injector injector;

    @Override
    public void onStart(Application application) {
        injector = Guice.createInjector(new HerculesModule());
        Json.setObjectMapper(new ObjectMapper().registerModule(guavaModule()));

        final HerculesPatternService patternService = injector.getInstance(HerculesPatternService.class);
        Akka.system().scheduler().schedule(SYNCHRONIZE_INTERVAL, SYNCHRONIZE_INTERVAL, new Runnable() {
            @Override
            public void run() {
                patternService.synchronizeAllSources();
            }
        }, Akka.system().dispatcher());
    }

    /**
     * The services give back Guava views of their lists and multimaps of property sets: they are written as JSON
     * arrays and objects.
     */
    private static SimpleModule guavaModule() {
        SimpleModule module = new SimpleModule();
        module.addSerializer(FluentIterable.class, new StdDelegatingSerializer(new StdConverter<FluentIterable<?>, List<?>>() {
            @Override
            public List<?> convert(FluentIterable<?> value) {
                return Lists.newArrayList(value);
            }
        }));
        module.addSerializer(Multimap.class, new StdDelegatingSerializer(new StdConverter<Multimap<?, ?>, Map<?, ?>>() {
            @Override
            public Map<?, ?> convert(Multimap<?, ?> value) {
                return value.asMap();
            }
        }));
        return module;
    }

    @Override
    public <A> A getControllerInstance(Class<A> controllerClass) {
        return injector.getInstance(controllerClass);
    }
}
