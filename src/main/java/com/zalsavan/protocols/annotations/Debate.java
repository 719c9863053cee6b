package com.zalsavan.protocols.annotations;

import com.zalsavan.protocols.transport.TransportMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declarative debate protocol participation.
 *
 * <pre>
 * &#64;Agent(role = "judge", goal = "Judge proposals")
 * &#64;Debate(maxRounds = 3, consensusThreshold = 0.75,
 *         strategy = ConsensusStrategy.MAJORITY)
 * public class ProposalJudge { ... }
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Debate {

    /** Maximum rounds before forcing consensus-reached/timeout */
    int maxRounds() default 5;

    /** Minimum consensus ratio (0.0-1.0) to declare winner */
    double consensusThreshold() default 0.66;

    /** How votes are aggregated to determine winner */
    ConsensusStrategy strategy() default ConsensusStrategy.SUPERMAJORITY;

    /** Timeout per round in ms */
    long roundTimeoutMs() default 300_000L;

    /** Broker config ID for pub/sub transport */
    String broker() default "";

    /** Transport mode for debate messages */
    TransportMode transport() default TransportMode.AUTO;

    /** Whether agent can initiate new debates */
    boolean canInitiate() default true;

    /** Whether agent can cast votes */
    boolean canVote() default true;

    /**
     * Only the constants are declared here; the enum encodes no ratio, so how consensusThreshold
     * and strategy combine is left to whoever reads the annotation.
     */
    enum ConsensusStrategy {
        /** Simple majority (>50%) */
        MAJORITY,
        /** Supermajority (>=2/3) */
        SUPERMAJORITY,
        /** Unanimous required */
        UNANIMOUS,
        /** Weighted by confidence */
        WEIGHTED_CONFIDENCE
    }
}
