/*
 * Contract for finding a skill by name, listing skills and registering one.
 */
package com.zalsavan.skills;

import java.util.List;
import java.util.Optional;

public interface SkillStore {

    Optional<Skill> findByName(String name);

    List<Skill> list();

    void register(Skill skill);
}
