// Stand-in for the sisyphus library, which no package registry serves.
package com.atlassian.sisyphus;

import com.atlassian.sisyphus.dm.PropScanResult;

import java.io.BufferedReader;

public interface SisyphusPropertyMatcher {

    /** The scanned properties and plugins, or null when the reader holds no readable application.xml. */
    PropScanResult match(BufferedReader reader);
}
