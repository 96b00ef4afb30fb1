/*
 * Pairs a required Date with an optional display string. getPretty falls back to formatting the
 * date when no string was given, and equality and hashing consider only the date.
 */
package com.atlassian.addon.connect.hercules.jira.model;

import com.atlassian.addon.connect.hercules.util.DateFormats;
import com.google.common.base.Preconditions;

import java.util.Date;

public class RenderedDate {

    private final Date date;

    private final String pretty;

    public RenderedDate(Date date, String pretty) {
        // checkNotNull throws NullPointerException on a null date, which lets equals and hashCode
        // dereference date without their own checks.
        this.date = Preconditions.checkNotNull(date);
        this.pretty = pretty;
    }

    public Date getDate() {
        return date;
    }

    public String getPretty() {
        if (pretty != null) {
            return pretty;
        }
        return DateFormats.formatSimple(date);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RenderedDate that = (RenderedDate) o;

        // Two instances with the same date but different pretty strings therefore compare equal.
        if (!date.equals(that.date)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }
}
