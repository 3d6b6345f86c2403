package com.veldevel.ocp.common;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.common.lang.pattern.InterruptibleRetryer;
import com.veldevel.ocp.common.version.Version;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.jupiter.api.Test;

class CommonRulesTest {

    @Test
    void versionsCompareNumericallyIgnoringBuildSuffixAndMissingParts() {
        assertThat(new Version("4.2.10.0")).isGreaterThan(new Version("4.2.9.1"));
        assertThat(new Version("4.2.3")).isEqualByComparingTo(new Version("4.2.3.0-1ee37b38"));
        assertThat(new Version("")).isLessThan(new Version("1.8.0"));
    }

    @Test
    void retryerStopsAtFirstTrueAndOtherwiseReturnsLastResult() {
        Deque<Boolean> answers = new ArrayDeque<>(Arrays.asList(false, true, false));
        assertThat(InterruptibleRetryer.callWithLastResult(answers::poll, 0, 3)).isTrue();
        assertThat(answers).containsExactly(false);

        int[] calls = {0};
        assertThat(InterruptibleRetryer.callWithLastResult(() -> {
            calls[0]++;
            throw new IllegalStateException("down");
        }, 0, 2)).isFalse();
        assertThat(calls[0]).isEqualTo(2);
    }
}
