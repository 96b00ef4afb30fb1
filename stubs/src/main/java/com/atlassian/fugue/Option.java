// Stand-in for the unserved fugue library: an optional value, with the members this project calls.
package com.atlassian.fugue;

import com.google.common.base.Function;
import com.google.common.base.Supplier;

import java.util.NoSuchElementException;

/**
 * This stub defines no equals, so two options holding equal values are not equal, unlike fugue,
 * whose Option compares the values it holds.
 */
public final class Option<A> {

    private static final Option<Object> NONE = new Option<Object>(null);

    private final A value;

    private Option(A value) {
        this.value = value;
    }

    public static <A> Option<A> option(A value) {
        return value == null ? Option.<A>none() : new Option<A>(value);
    }

    public static <A> Option<A> some(A value) {
        if (value == null) {
            throw new NullPointerException("some(null)");
        }
        return new Option<A>(value);
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public static <A> Option<A> none(Class<A> type) {
        return none();
    }

    public boolean isDefined() {
        return value != null;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public A get() {
        if (value == null) {
            throw new NoSuchElementException("none().get()");
        }
        return value;
    }

    public A getOrNull() {
        return value;
    }

    public <B> B fold(Supplier<? extends B> ifNone, Function<? super A, ? extends B> ifSome) {
        return value == null ? ifNone.get() : ifSome.apply(value);
    }

    @Override
    public String toString() {
        return value == null ? "none()" : "some(" + value + ")";
    }
}
