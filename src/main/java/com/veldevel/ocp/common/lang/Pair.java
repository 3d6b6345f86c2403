package com.veldevel.ocp.common.lang;

import lombok.Value;

/**
 * Two values compared by value.
 */
@Value(staticConstructor = "of")
public class Pair<L, R> {

    L left;

    R right;
}
