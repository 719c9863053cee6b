package com.zalsavan.skills;

import com.zalsavan.events.SkillActivationEvent;
import com.zalsavan.observability.events.AgentEvents;
import com.zalsavan.observability.events.EventContext;
import com.zalsavan.observability.events.EventLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-agent skill runtime: activates skills of a {@link SkillStore} into a {@link SkillSession},
 * renders them into the system prompt, parses {@code /skill} commands and publishes a
 * {@link SkillActivationEvent} for each activation.
 *
 * <p>At most {@code maxActiveSkills} skills are active; activating one more deactivates the
 * oldest. Under {@link SkillResolverPolicy#AUTO} the {@link SkillResolver}'s matches for the
 * latest user message are also listed as candidates; under {@link SkillResolverPolicy#MANUAL_ONLY}
 * skills are activated only by slash commands and host code.
 */
public final class SkillManager {

    private static final Logger logger = LoggerFactory.getLogger(SkillManager.class);

    /** {@code /name arg1 arg2}: the name starts with a letter or digit; the rest is arguments. */
    private static final Pattern SLASH_COMMAND =
            Pattern.compile("^/([A-Za-z0-9][\\w-]*)(?:\\s+(.*))?$", Pattern.DOTALL);

    private final String agentId;
    private final SkillStore store;
    private final SkillResolver resolver;
    private final SkillResolverPolicy policy;
    private final int maxActiveSkills;
    private final SkillSession session = new SkillSession();

    public SkillManager(String agentId, SkillStore store, SkillResolver resolver,
                        SkillResolverPolicy policy, int maxActiveSkills) {
        this.agentId = agentId;
        this.store = Objects.requireNonNull(store, "store");
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.policy = Objects.requireNonNull(policy, "policy");
        // At least one slot is needed: activation evicts down to this cap, and the resolver is
        // asked for this many candidates.
        if (maxActiveSkills < 1) {
            throw new IllegalArgumentException("maxActiveSkills must be >= 1");
        }
        this.maxActiveSkills = maxActiveSkills;
    }

    /** Active skills, oldest activation first. */
    public List<ActiveSkill> activeSkills() {
        return session.activeSkills();
    }

    /**
     * Activates the named skill with the given arguments and {@code ${VAR}} substitutions.
     *
     * @param context event context of the activation; null uses the thread's current
     *                {@link com.zalsavan.observability.events.AgentContext}
     * @return the activation, or empty when the store has no such skill, or when a user slash
     *         command names a skill that is not user-invocable
     */
    public Optional<ActiveSkill> invoke(String name, List<String> arguments, Map<String, String> substitutions,
                                        SkillActivationEvent.Source source, EventContext context) {
        // A null name finds nothing and never reaches the store.
        Optional<Skill> found = name == null ? Optional.empty() : store.findByName(name);
        // Only user slash commands are bound by userInvocable. Other sources may activate any
        // stored skill.
        if (found.isEmpty()
                || (source == SkillActivationEvent.Source.USER_SLASH_COMMAND && !found.get().userInvocable())) {
            return Optional.empty();
        }
        Skill skill = found.get();
        ActiveSkill activated;
        // One holder at a time, so activation and the cap check cannot interleave.
        synchronized (session) {
            activated = session.activate(skill, arguments, substitutions);
            List<ActiveSkill> active = session.activeSkills();
            // Entries come oldest first, so the first size minus cap are evicted. With cap 2 and 3
            // active, only index 0 goes. The new activation is newest and, since the cap is at
            // least 1, is never the one evicted.
            for (int i = 0; i < active.size() - maxActiveSkills; i++) {
                session.deactivate(active.get(i).name());
                logger.debug("Agent {}: skill '{}' deactivated to stay within {} active skills",
                        agentId, active.get(i).name(), maxActiveSkills);
            }
        }
        // The event is built and published after the lock is released, so listeners run without
        // holding the session.
        SkillActivationEvent event = SkillActivationEvent.of(agentId, skill.name(), source, activated.arguments());
        if (context == null) {
            AgentEvents.publish(event, EventLevel.INFO);
        } else {
            AgentEvents.publish(event, EventLevel.INFO, context);
        }
        return Optional.of(activated);
    }

    /**
     * Parses {@code /name arg1 arg2} into a command; arguments are split on whitespace. Whether the
     * skill exists is not checked here.
     */
    public Optional<SlashCommand> parseSlashCommand(String message) {
        if (message == null) {
            return Optional.empty();
        }
        // Surrounding whitespace is stripped first, so "  /name" still matches. DOTALL lets the
        // arguments span lines.
        Matcher matcher = SLASH_COMMAND.matcher(message.strip());
        if (!matcher.matches()) {
            return Optional.empty();
        }
        String rest = matcher.group(2);
        // A blank remainder yields no arguments rather than one empty string.
        List<String> arguments = rest == null || rest.isBlank()
                ? List.of()
                : Arrays.asList(rest.strip().split("\\s+"));
        // Arrays.asList gives a fixed-size view over the split array. The copy makes the arguments
        // unmodifiable.
        return Optional.of(new SlashCommand(matcher.group(1), List.copyOf(arguments)));
    }

    /**
     * Skills section of the system prompt. With a null or blank message: the rendered bodies of
     * the active skills, or {@code ""} when none is active. With a message under
     * {@link SkillResolverPolicy#AUTO}: the resolver's inactive matches as a candidate list,
     * followed by exactly the active-only render.
     */
    public String renderPromptSection(String latestUserMessage) {
        List<ActiveSkill> active = session.activeSkills();
        StringBuilder activeRender = new StringBuilder();
        for (ActiveSkill skill : active) {
            activeRender.append("## ").append(skill.name()).append("\n\n")
                    .append(skill.renderedBody().strip()).append("\n\n");
        }
        // Without a message, or under any policy but AUTO, the active render is returned alone.
        if (latestUserMessage == null || latestUserMessage.isBlank() || policy != SkillResolverPolicy.AUTO) {
            return activeRender.toString();
        }
        List<Skill> inactive = new ArrayList<>();
        for (Skill skill : store.list()) {
            // Active skills are left out, so a skill is never both listed as a candidate and
            // rendered in full.
            if (!session.isActive(skill.name())) {
                inactive.add(skill);
            }
        }
        StringBuilder render = new StringBuilder();
        // The candidate list is capped by the same number as active skills.
        for (Skill candidate : resolver.resolve(latestUserMessage, inactive, maxActiveSkills)) {
            render.append("- ").append(candidate.name());
            if (!candidate.description().isBlank()) {
                render.append(": ").append(candidate.description());
            }
            render.append('\n');
        }
        // A blank line separates candidates from active bodies only when both are present.
        if (!render.isEmpty() && !activeRender.isEmpty()) {
            render.append('\n');
        }
        return render.append(activeRender).toString();
    }

    /** A parsed {@code /name args...} command. */
    public record SlashCommand(String name, List<String> arguments) {}
}
