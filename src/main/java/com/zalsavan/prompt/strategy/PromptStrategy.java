package com.zalsavan.prompt.strategy;

/**
 * Enumeration of prompt engineering strategies.
 *
 * @see PromptEnhancer
 */
public enum PromptStrategy {

    /**
     * Chain of Thought - Forces step-by-step reasoning.
     * Best for: Complex problems, math, logic, multi-step tasks.
     */
    CHAIN_OF_THOUGHT(
        "Think through this step-by-step:\n" +
        "1. First, understand what is being asked\n" +
        "2. Break down the problem into parts\n" +
        "3. Solve each part\n" +
        "4. Combine for final answer",
        "Show your reasoning process before giving the final answer."
    ),

    /**
     * Chain of Verification (CoVe) - Self-verification pattern.
     * Best for: High accuracy requirements, fact-checking, critical decisions.
     */
    CHAIN_OF_VERIFICATION(
        "After your initial response:\n" +
        "1. Generate 3-5 verification questions about your answer\n" +
        "2. Answer each verification question\n" +
        "3. If any answers conflict, revise your response\n" +
        "4. Provide the final verified answer",
        "Self-verify your response by questioning your own reasoning."
    ),

    /**
     * Confidence-Weighted - Adds confidence indicators.
     * Best for: Uncertain domains, risk assessment, multiple possible answers.
     */
    CONFIDENCE_WEIGHTED(
        "For your response, include:\n" +
        "- Confidence level (0-100%)\n" +
        "- Key assumptions made\n" +
        "- If confidence < 70%, provide alternative answers",
        "Rate your confidence and list assumptions."
    ),

    /**
     * Structured Thinking - Phased approach.
     * Best for: Design, architecture, comprehensive analysis.
     */
    STRUCTURED_THINKING(
        "Follow this thinking protocol:\n\n" +
        "**UNDERSTAND:** Restate the problem in your own words\n" +
        "**ANALYZE:** Identify key factors and constraints\n" +
        "**STRATEGIZE:** Consider approaches and trade-offs\n" +
        "**EXECUTE:** Implement the best approach",
        "Use structured phases for systematic problem solving."
    ),

    /**
     * Multi-Perspective - Considers multiple viewpoints.
     * Best for: Complex decisions, ethical considerations, trade-off analysis.
     */
    MULTI_PERSPECTIVE(
        "Analyze from multiple perspectives:\n" +
        "- **Technical:** Implementation details, feasibility\n" +
        "- **Business:** Cost, ROI, market impact\n" +
        "- **User Experience:** Usability, accessibility\n" +
        "- **Risk:** Potential issues, mitigation strategies\n\n" +
        "Synthesize into a balanced recommendation.",
        "Consider multiple viewpoints before concluding."
    ),

    /**
     * Constraint-First - Establishes boundaries before action.
     * Best for: Engineering tasks, compliance, safety-critical work.
     */
    CONSTRAINT_FIRST(
        "Before responding, confirm you understand:\n" +
        "**HARD CONSTRAINTS** (must satisfy):\n" +
        "[List any absolute requirements]\n\n" +
        "**SOFT PREFERENCES** (nice to have):\n" +
        "[List preferences that can be traded off]\n\n" +
        "Proceed only after acknowledging constraints.",
        "Explicitly separate requirements from preferences."
    ),

    /**
     * Iterative Refinement - Draft, critique, refine pattern.
     * Best for: Writing, code review, improvement tasks.
     */
    ITERATIVE_REFINEMENT(
        "Use multi-pass refinement:\n" +
        "**Pass 1 - Draft:** Initial response\n" +
        "**Pass 2 - Critique:** Identify weaknesses\n" +
        "**Pass 3 - Refine:** Address criticisms\n" +
        "**Pass 4 - Review:** Final quality check\n\n" +
        "Provide the refined final answer.",
        "Refine response through multiple improvement passes."
    ),

    /**
     * Context Boundaries - Focuses on viewpoint and constraints.
     */
    CONTEXT_BOUNDARIES(
        "Structure your understanding:\n" +
        "**CONTEXT:** Background information\n" +
        "**FOCUS:** What to concentrate on\n" +
        "**TASK:** Specific action required\n" +
        "**CONSTRAINTS:** Limitations to respect\n\n" +
        "If information is insufficient, say so.",
        "Maintain clear boundaries between context elements."
    ),

    /**
     * Few-Shot Examples - Learn from provided examples.
     * Use when providing positive/negative examples.
     */
    FEW_SHOT_EXAMPLES(
        "Follow the pattern shown in the examples. " +
        "Note both good and bad examples to understand " +
        "the expected format and quality.",
        "Learn from provided examples."
    ),

    /**
     * Meta-Prompting - Design the prompt before execution.
     */
    META_PROMPTING(
        "First, design the optimal prompt for this task:\n" +
        "1. What information is needed?\n" +
        "2. What format works best?\n" +
        "3. What constraints apply?\n\n" +
        "Then, respond to the optimized prompt.",
        "Design the best prompt before answering."
    ),

    /**
     * Six-Part Anatomy - Complete prompt structure.
     */
    SIX_PART_ANATOMY(
        "Structure response according to:\n" +
        "🔴 **ROLE:** Your expert persona\n" +
        "🟠 **OBJECTIVE:** High-level goal\n" +
        "🟡 **REQUEST:** Detailed constraints\n" +
        "🟢 **PROCESS:** Step-by-step execution\n" +
        "🔵 **OUTPUT:** Exact format required\n" +
        "🟣 **STOP:** Completion criteria",
        "Follow the 6-part prompt structure."
    ),

    /**
     * Atom of Thought - Decomposes the problem into independent reasoning atoms
     * that are solved in isolation and then synthesized.
     */
    ATOM_OF_THOUGHT(
        "Decompose this problem into independent reasoning atoms:\n" +
        "1. Identify sub-problems that can be solved independently\n" +
        "2. Solve each atom in isolation\n" +
        "3. Synthesize atom solutions into final answer\n\n" +
        "Format:\n" +
        "ATOM 1: [description]\n" +
        "  Solution: [answer]\n" +
        "  Confidence: [0-100]%\n" +
        "ATOM 2: ...\n" +
        "SYNTHESIS: [combined final answer]\n" +
        "OVERALL CONFIDENCE: [0-100]%",
        "Break problem into parallel atoms to prevent error propagation."
    );

    /**
     * The instruction text is appended as is after a "---" line in PromptEnhancer.enhance, so
     * changing it changes every prompt that uses this strategy.
     */
    private final String systemInstruction;
    private final String description;

    PromptStrategy(String systemInstruction, String description) {
        this.systemInstruction = systemInstruction;
        this.description = description;
    }

    /**
     * Returns the system instruction portion for this strategy.
     */
    public String getSystemInstruction() {
        return systemInstruction;
    }

    /**
     * Returns human-readable description of this strategy.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Indicates if this strategy requires post-processing (multiple LLM calls).
     */
    public boolean requiresPostProcessing() {
        // Only CHAIN_OF_VERIFICATION and ITERATIVE_REFINEMENT return true here. This set is
        // smaller than the one in isMultiPass, so the two methods answer different questions and
        // should not be used in place of each other.
        return this == CHAIN_OF_VERIFICATION || this == ITERATIVE_REFINEMENT;
    }

    /**
     * Indicates if this strategy is suitable for multi-pass execution.
     */
    public boolean isMultiPass() {
        // PromptEnhancer.requiresMultiPass reads this set. Adding a constant here makes every
        // enhancer that uses that strategy report that it needs multiple passes.
        return this == CHAIN_OF_VERIFICATION ||
               this == ITERATIVE_REFINEMENT ||
               this == META_PROMPTING ||
               this == ATOM_OF_THOUGHT;
    }
}
