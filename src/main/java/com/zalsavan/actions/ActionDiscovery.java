package com.zalsavan.actions;

import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.Contract;
import com.zalsavan.annotations.ToolExample;
import com.zalsavan.annotations.ToolParam;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.metadata.ContractSpec;
import com.zalsavan.metadata.DiscoveredRoleActions;
import com.zalsavan.metadata.MCPToolConfig;
import com.zalsavan.metadata.ParamSpec;
import com.zalsavan.metadata.ToolExampleSpec;
import com.zalsavan.metadata.WebServiceConfig;
import com.zalsavan.roles.Role;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the {@code @ActionSpec} methods of a role (or agent) class and builds their
 * {@link ActionMetadata}.
 *
 * <p>The class and its superclasses up to {@code Object} are scanned, non-public methods
 * included; static, bridge and synthetic methods are skipped. An annotated method overridden by
 * an annotated subclass method counts once, as the subclass one. The action name is the method
 * name, so two annotated overloads are rejected. Parameters are described by an optional
 * {@link ToolParam}; a parameter of type {@link ActionResult} is injected by the executor and
 * is not a declared parameter. Results are cached per class and sorted by name.
 */
public final class ActionDiscovery {

    private static final Logger logger = LoggerFactory.getLogger(ActionDiscovery.class);

    /**
     * ClassValue keeps one scan result per class without holding the class itself. A scan that
     * throws stores nothing, so each later call for that class scans and throws again.
     */
    private static final ClassValue<DiscoveredRoleActions> CACHE = new ClassValue<>() {
        @Override
        protected DiscoveredRoleActions computeValue(Class<?> type) {
            return scan(type);
        }
    };

    private ActionDiscovery() {
    }

    /** Discovers the actions of {@code role}'s runtime class. */
    public static DiscoveredRoleActions discoverActions(Role role) {
        return discoverActions(role.getClass());
    }

    /**
     * Discovers the actions declared on {@code type} and its superclasses.
     *
     * @throws IllegalStateException on two actions with one name, or a parameter whose name is
     *         neither annotated nor retained by the compiler
     */
    public static DiscoveredRoleActions discoverActions(Class<?> type) {
        return CACHE.get(type);
    }

    private static DiscoveredRoleActions scan(Class<?> type) {
        List<ActionMetadata> actions = new ArrayList<>();
        Set<String> signatures = new HashSet<>();
        Set<String> names = new HashSet<>();
        // Only the superclass chain is walked. Methods declared on interfaces, default methods
        // included, are never scanned.
        for (Class<?> current = type; current != null && current != Object.class;
                current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                ActionSpec spec = method.getAnnotation(ActionSpec.class);
                // A bridge method can carry the same annotation as the method it bridges. Skipping
                // bridges keeps one action from being counted twice.
                if (spec == null || method.isBridge() || method.isSynthetic()
                        || Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                // Walking from the subclass up, the first annotated declaration of a signature
                // wins; the overridden ones are skipped.
                if (!signatures.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
                    continue;
                }
                // The name set spans the whole hierarchy. An annotated method with the same name
                // but other parameters, even in a superclass, is rejected.
                if (!names.add(method.getName())) {
                    throw new IllegalStateException("Duplicate action name '" + method.getName()
                            + "' on " + type.getName() + ": @ActionSpec methods cannot be overloaded");
                }
                actions.add(toMetadata(method, spec));
            }
        }
        // getDeclaredMethods returns methods in no fixed order. Sorting by name keeps the action
        // order stable between runs.
        actions.sort(Comparator.comparing(ActionMetadata::getName));
        logger.debug("Discovered {} action(s) on {}", actions.size(), type.getName());
        return new DiscoveredRoleActions(type, actions);
    }

    private static ActionMetadata toMetadata(Method method, ActionSpec spec) {
        List<ToolExampleSpec> examples = new ArrayList<>();
        for (ToolExample example : spec.examples()) {
            examples.add(ToolExampleSpec.from(example));
        }
        // A method-level @ToolExample is appended after the ones listed in spec.examples().
        ToolExample onMethod = method.getAnnotation(ToolExample.class);
        if (onMethod != null) {
            examples.add(ToolExampleSpec.from(onMethod));
        }
        return ActionMetadata.reflected(method, spec.type())
                .description(spec.description())
                .parameters(parameters(method))
                .contract(ContractSpec.from(method.getAnnotation(Contract.class)))
                .examples(examples)
                .exposedToLLM(!spec.excludeFromLLM())
                .constraints(List.of(spec.mustAlways()), List.of(spec.mustNever()))
                .llm(spec.llmTemperature(), spec.llmSystemPrompt())
                .webService(WebServiceConfig.from(spec.webService()))
                .mcp(MCPToolConfig.from(spec.mcp()))
                .build();
    }

    private static List<ParamSpec> parameters(Method method) {
        List<ParamSpec> specs = new ArrayList<>();
        for (Parameter parameter : method.getParameters()) {
            // ActionResult is final, so an exact type match finds every injected parameter.
            if (parameter.getType() == ActionResult.class) {
                continue;
            }
            ToolParam param = parameter.getAnnotation(ToolParam.class);
            // ParamSpec's fourth argument is "optional". A parameter without @ToolParam is
            // required, with an empty description and default; an annotated one is optional
            // exactly when required=false.
            specs.add(param == null
                    ? new ParamSpec(parameterName(parameter, "", method), parameter.getType(), "", false, "")
                    : new ParamSpec(parameterName(parameter, param.name(), method), parameter.getType(),
                            param.description(), !param.required(), param.defaultValue()));
        }
        return specs;
    }

    /** The annotated name, else the compiler-retained one; synthetic {@code argN} names fail. */
    private static String parameterName(Parameter parameter, String annotated, Method method) {
        if (!annotated.isBlank()) {
            return annotated;
        }
        // A name is present only when the class was compiled with -parameters. Otherwise getName()
        // returns a synthetic argN.
        if (parameter.isNamePresent()) {
            return parameter.getName();
        }
        throw new IllegalStateException("@ActionSpec method " + method + " parameter '"
                + parameter.getName() + "' has no @ToolParam(name=...) and the compiler did not "
                + "retain the source name. Annotate the parameter or compile with -parameters.");
    }
}
