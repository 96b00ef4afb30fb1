package com.atlassian.addon.connect.hercules.matcher;

import com.atlassian.sisyphus.PatternMatchSet;
import com.atlassian.sisyphus.SisyphusPattern;

import play.core.enhancers.PropertiesEnhancer;

/**
 * Creates the match set recorded for a pattern that matched.
 */
@PropertiesEnhancer.GeneratedAccessor
public interface MatchFactory {
	PatternMatchSet newMatch(SisyphusPattern patternMatched);
}
