package com.zalsavan.annotations;

import com.zalsavan.enums.AuthType;
import com.zalsavan.enums.HttpMethod;
import com.zalsavan.enums.role.ParamType;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The HTTP endpoint a {@code WEB_SERVICE} action calls, given as {@link ActionSpec#webService()};
 * read into {@link com.zalsavan.metadata.WebServiceConfig}, whose members and defaults these are.
 *
 * <pre>{@code
 * @ActionSpec(type = ActionType.WEB_SERVICE,
 *         webService = @WebService(endpoint = "https://.../orders", httpMethod = HttpMethod.POST))
 * public void order(String item) { }
 * }</pre>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface WebService {

    /** URL of the endpoint; empty means none. */
    String endpoint() default "";

    // GET by default, while paramType defaults to BODY, so both usually need setting together.
    HttpMethod httpMethod() default HttpMethod.GET;

    ParamType paramType() default ParamType.BODY;

    /** Request timeout in milliseconds. */
    int timeout() default 30000;

    String contentType() default "application/json";

    String accept() default "application/json";

    // Redirects are followed unless disabled.
    boolean followRedirects() default true;

    // No retries by default, unlike MCPTool's three.
    int retryCount() default 0;

    int retryBackoffMs() default 1000;

    // NO_AUTH by default. authToken names an environment variable, not the token itself.
    AuthType auth() default AuthType.NO_AUTH;

    /** Name of the environment variable holding the bearer token or API key. */
    String authToken() default "";

    String authUsername() default "";

    String authPassword() default "";

    // Header carrying the API key; X-API-Key unless changed.
    String apiKeyHeader() default "X-API-Key";

    Header[] headers() default {};
}
