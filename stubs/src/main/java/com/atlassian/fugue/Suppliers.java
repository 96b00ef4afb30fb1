// Stand-in for the unserved fugue library: supplier helpers, with the members this project calls.
package com.atlassian.fugue;

import com.google.common.base.Supplier;

public final class Suppliers {

    private Suppliers() {
    }

    public static <A> Supplier<A> ofInstance(A instance) {
        return com.google.common.base.Suppliers.ofInstance(instance);
    }
}
