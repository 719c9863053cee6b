/*
 * Checks that VariantSelector maps task text to an AgentVariant: MINI for a short trivial phrase
 * and HIGH for a long one full of complexity terms, with VariantManager.suggestVariant agreeing. A
 * second test records token use against a daily limit and shows the shrinking budget forcing a
 * smaller variant.
 */
package com.zalsavan.agents.variant;

import com.zalsavan.enums.AgentVariant;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VariantSelectorTest {

    private static final String TRIVIAL = "fix typo";
    /**
     * Long text packed with words such as architect, refactor, security, distributed and
     * concurrency. It is expected to be chosen by complexity analysis.
     */
    private static final String COMPLEX =
        "Architect and refactor the critical security layer, then analyze and optimize the distributed "
            + "database migration across multiple services with a complex concurrency design";

    @Test
    void picksSmallVariantForTrivialTaskAndLargeForComplexTask() {
        VariantSelector selector = VariantSelector.defaults();
        assertEquals(AgentVariant.MINI, selector.select(TRIVIAL).variant());
        VariantSelector.SelectionResult complex = selector.select(COMPLEX);
        assertEquals(AgentVariant.HIGH, complex.variant());
        assertEquals(VariantSelector.SelectionReason.COMPLEXITY_ANALYSIS, complex.reason());

        VariantManager manager = new VariantManager();
        assertEquals(AgentVariant.MINI, manager.suggestVariant(TRIVIAL));
        assertEquals(AgentVariant.HIGH, manager.suggestVariant(COMPLEX));
    }

    @Test
    void dailyTokenLimitDowngradesAndFailuresCount() {
        // A daily limit of 10,000 tokens. Both success and failure consume budget: 10,000 − 3,000
        // − 4,000 leaves 3,000. One success and one failure give a 0.5 success rate.
        VariantSelector selector = VariantSelector.builder().withDailyLimit(10_000).build();
        selector.recordSuccess(AgentVariant.HIGH, 3_000);
        selector.recordFailure(AgentVariant.HIGH, 4_000);

        VariantSelector.VariantStats stats = selector.getStats(AgentVariant.HIGH);
        assertEquals(1, stats.getSuccessCount());
        assertEquals(1, stats.getFailureCount());
        assertEquals(0.5, stats.getSuccessRate());
        assertEquals(3_000, selector.getRemainingBudget());

        // With only 3,000 tokens left, the complex task gets MEDIUM instead of HIGH, and the
        // result is flagged as budget constrained.
        VariantSelector.SelectionResult constrained = selector.select(COMPLEX);
        assertEquals(AgentVariant.MEDIUM, constrained.variant());
        assertTrue(constrained.wasBudgetConstrained());
    }
}
