// Stand-in for the unserved fugue library: a value of one of two types, with the members this project calls.
package com.atlassian.fugue;

import com.google.common.base.Function;

public final class Either<L, R> {

    private final L left;
    private final R right;
    private final boolean isLeft;

    private Either(L left, R right, boolean isLeft) {
        this.left = left;
        this.right = right;
        this.isLeft = isLeft;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<L, R>(value, null, true);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<L, R>(null, value, false);
    }

    public <V> V fold(Function<? super L, V> ifLeft, Function<? super R, V> ifRight) {
        return isLeft ? ifLeft.apply(left) : ifRight.apply(right);
    }
}
