package com.zalsavan.actions;

/**
 * Result of an executor run, injected into an LLM, WEB_SERVICE or MCP_TOOL action method that
 * declares a parameter of this type. The method is then invoked a second time with the
 * executor's result and may post-process it; when it returns an {@code ActionResult}, the
 * executor unwraps {@link #getValue()}.
 *
 * <p>Not to be confused with {@link com.zalsavan.actions.model.ActionResponse}, the API-level
 * success/failure wrapper.
 */
public final class ActionResult {

    private final Object value;

    /**
     * The value is stored as given. A mutable object edited during post-processing is the
     * executor's own object.
     */
    public ActionResult(Object value) {
        this.value = value;
    }

    /** The executor's result; may be null. */
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "ActionResult[" + value + "]";
    }
}
