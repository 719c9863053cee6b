package com.zalsavan.metadata;

import com.zalsavan.annotations.Header;
import com.zalsavan.enums.ActionType;
import com.zalsavan.enums.AuthType;
import com.zalsavan.enums.HttpMethod;
import com.zalsavan.enums.role.ParamType;
import com.zalsavan.guardrails.InputGuardrailConfig;
import com.zalsavan.guardrails.OutputGuardrailConfig;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Immutable description of one action a role can perform: what the executor, the prompt
 * builders, the tool-schema generator and the exporters read.
 *
 * <p>Two forms share this type:
 * <ul>
 *   <li><b>reflected</b> - built by {@code ActionDiscovery} from an {@code @ActionSpec} method;
 *       {@link #getMethod()} is that method, {@link #getHandler()} is null and
 *       {@link #getName()} is the method name;</li>
 *   <li><b>programmatic</b> - built from an {@link ActionConfig}; {@link #getMethod()} is null
 *       and the {@link ActionHandler} runs the action.</li>
 * </ul>
 * Web-service and MCP settings are held as {@link WebServiceConfig} / {@link MCPToolConfig}
 * and exposed through delegating getters.
 */
@Getter
public final class ActionMetadata {

    private final String name;
    private final String description;
    private final ActionType type;
    /**
     * Never null: the constructor puts an empty immutable list in place of null, as for examples,
     * mustAlways and mustNever.
     */
    private final List<ParamSpec> parameters;
    /** Null for reflected actions. */
    private final ActionHandler handler;
    /** Null for programmatic actions. */
    private final Method method;
    private final ContractSpec contractSpec;
    /** Null means no action-level input guardrail. */
    private final InputGuardrailConfig inputGuardrailConfig;
    /** Null means no action-level output guardrail. */
    private final OutputGuardrailConfig outputGuardrailConfig;
    /**
     * No Lombok getter, so callers read web-service fields through the delegating getters below.
     */
    @Getter(AccessLevel.NONE)
    private final WebServiceConfig webService;
    @Getter(AccessLevel.NONE)
    private final MCPToolConfig mcp;
    private final List<ToolExampleSpec> examples;
    private final boolean exposedToLLM;
    private final List<String> mustAlways;
    private final List<String> mustNever;
    /** Negative means unset; 0 is a valid override. */
    private final float llmTemperature;
    /** Null means no override. */
    private final String llmSystemPrompt;

    /**
     * Programmatic form, used by {@link ActionConfig#toActionMetadata()}: no backing method,
     * default web-service and MCP settings, no examples, exposed to the LLM, no LLM overrides.
     */
    public ActionMetadata(String name, String description, ActionType type,
                          List<ParamSpec> parameters, ActionHandler handler,
                          ContractSpec contract, InputGuardrailConfig inputGuardrail,
                          OutputGuardrailConfig outputGuardrail) {
        // A null method marks the programmatic form; -1f means no temperature override.
        this(name, description, type, parameters, handler, null, contract, inputGuardrail,
                outputGuardrail, WebServiceConfig.DEFAULT, MCPToolConfig.DEFAULT, List.of(), true,
                List.of(), List.of(), -1f, null);
    }

    private ActionMetadata(String name, String description, ActionType type,
                           List<ParamSpec> parameters, ActionHandler handler, Method method,
                           ContractSpec contract, InputGuardrailConfig inputGuardrail,
                           OutputGuardrailConfig outputGuardrail, WebServiceConfig webService,
                           MCPToolConfig mcp, List<ToolExampleSpec> examples, boolean exposedToLLM,
                           List<String> mustAlways, List<String> mustNever, float llmTemperature,
                           String llmSystemPrompt) {
        // A null name throws NullPointerException and a blank one IllegalArgumentException; most
        // other nulls get defaults below, while handler, method and both guardrails stay null.
        Objects.requireNonNull(name, "name");
        if (name.isBlank()) {
            throw new IllegalArgumentException("action name cannot be blank");
        }
        this.name = name;
        // Empty rather than null, so hasDescription and toPromptString need no null check.
        this.description = description == null ? "" : description;
        // A null type falls back to LOCAL, so the is* checks always have a type to compare.
        this.type = type == null ? ActionType.LOCAL : type;
        // List.copyOf gives an unmodifiable copy and throws on null elements.
        this.parameters = parameters == null ? List.of() : List.copyOf(parameters);
        this.handler = handler;
        this.method = method;
        this.contractSpec = contract == null ? ContractSpec.NONE : contract;
        this.inputGuardrailConfig = inputGuardrail;
        this.outputGuardrailConfig = outputGuardrail;
        this.webService = webService == null ? WebServiceConfig.DEFAULT : webService;
        this.mcp = mcp == null ? MCPToolConfig.DEFAULT : mcp;
        this.examples = examples == null ? List.of() : List.copyOf(examples);
        this.exposedToLLM = exposedToLLM;
        this.mustAlways = mustAlways == null ? List.of() : List.copyOf(mustAlways);
        this.mustNever = mustNever == null ? List.of() : List.copyOf(mustNever);
        // Any negative value, not only -1, means unset; the value is not range-checked here.
        this.llmTemperature = llmTemperature;
        // An empty prompt is the annotation's "unset" value, so it becomes null.
        this.llmSystemPrompt = llmSystemPrompt == null || llmSystemPrompt.isEmpty()
                ? null : llmSystemPrompt;
    }

    /** Starts the reflected form for {@code method}; the name is the method name. */
    public static Builder reflected(Method method, ActionType type) {
        // The builder needs the method for the action name; a null type becomes LOCAL when built.
        return new Builder(Objects.requireNonNull(method, "method"), type);
    }

    public boolean hasDescription() {
        // A whitespace-only description counts as none.
        return !description.isBlank();
    }

    public boolean hasExamples() {
        return !examples.isEmpty();
    }

    public boolean isLLMAction() {
        return type == ActionType.LLM;
    }

    public boolean isMcpTool() {
        return type == ActionType.MCP_TOOL;
    }

    public boolean isWebService() {
        return type == ActionType.WEB_SERVICE;
    }

    /** Simple name of the method's return type; "Object" for programmatic actions. */
    public String getSimpleReturnTypeName() {
        // getSimpleName drops type arguments, so List<String> shows as List.
        return method == null ? "Object" : method.getReturnType().getSimpleName();
    }

    public String getEndpoint() {
        return webService.endpoint();
    }

    public HttpMethod getHttpMethod() {
        return webService.httpMethod();
    }

    public ParamType getParamType() {
        return webService.paramType();
    }

    /** Web-service request timeout in milliseconds. */
    public int getTimeout() {
        return webService.timeout();
    }

    public AuthType getAuth() {
        return webService.auth();
    }

    /** Name of the environment variable holding the bearer token or API key. */
    public String getAuthToken() {
        return webService.authToken();
    }

    public String getAuthUsername() {
        return webService.authUsername();
    }

    public String getAuthPassword() {
        return webService.authPassword();
    }

    public String getApiKeyHeader() {
        return webService.apiKeyHeader();
    }

    public Header[] getHeaders() {
        return webService.headers();
    }

    public String getMcpServerUrl() {
        return mcp.serverUrl();
    }

    public String getMcpApiKeyEnv() {
        return mcp.apiKeyEnv();
    }

    public String getMcpToolName() {
        return mcp.toolName();
    }

    /** One-line summary, e.g. {@code find(query: String, limit: int): List - Finds items}. */
    public String toPromptString() {
        // No parameters yields name(): ReturnType.
        String params = parameters.stream()
                .map(p -> p.getName() + ": " + p.getSimpleTypeName())
                .collect(Collectors.joining(", "));
        String line = name + "(" + params + "): " + getSimpleReturnTypeName();
        // The " - description" suffix is left out when the description is blank.
        return hasDescription() ? line + " - " + description : line;
    }

    @Override
    public String toString() {
        // Example: ActionMetadata[LLM find(q: String): List].
        return "ActionMetadata[" + type + " " + toPromptString() + "]";
    }

    /** Assembles a reflected {@link ActionMetadata}; used by {@code ActionDiscovery}. */
    public static final class Builder {
        private final Method method;
        private final ActionType type;
        /**
         * Defaults match the programmatic constructor: no contract, exposed to the LLM, and a
         * temperature of -1f meaning unset.
         */
        private String description = "";
        private List<ParamSpec> parameters = List.of();
        private ContractSpec contract = ContractSpec.NONE;
        private List<ToolExampleSpec> examples = List.of();
        private boolean exposedToLLM = true;
        private List<String> mustAlways = List.of();
        private List<String> mustNever = List.of();
        private float llmTemperature = -1f;
        /**
         * Null, or empty as the annotation gives it, ends up null in the built metadata.
         */
        private String llmSystemPrompt;
        private WebServiceConfig webService = WebServiceConfig.DEFAULT;
        private MCPToolConfig mcp = MCPToolConfig.DEFAULT;

        private Builder(Method method, ActionType type) {
            this.method = method;
            this.type = type;
        }

        public Builder description(String description) {
            // Setters accept null; build passes it to the constructor, which substitutes the same
            // defaults as these fields.
            this.description = description;
            return this;
        }

        public Builder parameters(List<ParamSpec> parameters) {
            this.parameters = parameters;
            return this;
        }

        public Builder contract(ContractSpec contract) {
            this.contract = contract;
            return this;
        }

        public Builder examples(List<ToolExampleSpec> examples) {
            this.examples = examples;
            return this;
        }

        public Builder exposedToLLM(boolean exposedToLLM) {
            this.exposedToLLM = exposedToLLM;
            return this;
        }

        /**
         * Both lists are set together; a null list becomes empty on build.
         */
        public Builder constraints(List<String> mustAlways, List<String> mustNever) {
            this.mustAlways = mustAlways;
            this.mustNever = mustNever;
            return this;
        }

        public Builder llm(float temperature, String systemPrompt) {
            this.llmTemperature = temperature;
            this.llmSystemPrompt = systemPrompt;
            return this;
        }

        /** Web-service settings, from {@code @ActionSpec(webService = @WebService(...))}. */
        public Builder webService(WebServiceConfig webService) {
            this.webService = webService;
            return this;
        }

        /** MCP settings, from {@code @ActionSpec(mcp = @MCPTool(...))}. */
        public Builder mcp(MCPToolConfig mcp) {
            this.mcp = mcp;
            return this;
        }

        public ActionMetadata build() {
            // Handler and both guardrail configs are always null in the reflected form, and the
            // name is the method name.
            return new ActionMetadata(method.getName(), description, type, parameters, null,
                    method, contract, null, null, webService, mcp,
                    examples, exposedToLLM, mustAlways, mustNever, llmTemperature, llmSystemPrompt);
        }
    }
}
