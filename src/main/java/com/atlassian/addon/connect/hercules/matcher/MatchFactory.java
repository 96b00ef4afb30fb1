/*
 * Creates a new PatternMatchSet for a pattern that has just matched.
 */
package com.atlassian.addon.connect.hercules.matcher;

import com.atlassian.sisyphus.PatternMatchSet;
import com.atlassian.sisyphus.SisyphusPattern;

public interface MatchFactory {
	PatternMatchSet newMatch(SisyphusPattern patternMatched);
}
