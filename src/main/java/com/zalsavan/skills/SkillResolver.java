package com.zalsavan.skills;

import java.util.List;

/**
 * Picks the skills relevant to a user message, offered to the model as candidates when the
 * policy is {@link SkillResolverPolicy#AUTO}.
 */
@FunctionalInterface
public interface SkillResolver {

    /**
     * @param message   the latest user message
     * @param available skills to choose from
     * @param limit     maximum number of skills to return
     * @return the relevant skills, most relevant first; at most {@code limit}
     */
    List<Skill> resolve(String message, List<Skill> available, int limit);
}
