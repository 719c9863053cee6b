package com.zalsavan.actions.contracts;

import com.zalsavan.exceptions.ValidationException;
import com.zalsavan.metadata.ActionMetadata;

import java.util.Map;

/**
 * Interface for defining contracts on actions.
 * Inspired by Design by Contract (DbC) principles.
 *
 * <p>Implementations of this interface can define:
 * <ul>
 *   <li>Pre-conditions that must be true before action execution</li>
 *   <li>Post-conditions that must be true after successful execution</li>
 *   <li>Invariants that must always be true for the system</li>
 * </ul>
 *
 * <p>Example usage:
 * <pre>{@code
 * @Component
 * public class BookFlightAction implements ActionContract {
 *
 *     @Override
 *     public void validatePreConditions(ActionMetadata action, Map<String, Object> parameters) {
 *         Double price = (Double) parameters.get("price");
 *         if (price <= 0) {
 *             throw new ValidationException("Flight price must be positive");
 *         }
 *     }
 *
 *     @Override
 *     public void validatePostConditions(ActionMetadata action, Object result) {
 *         ActionResult actionResult = (ActionResult) result;
 *         if (!actionResult.isSuccess()) {
 *             return; // Skip validation for failed actions
 *         }
 *
 *         FlightBooking booking = (FlightBooking) actionResult.getData();
 *         if (!"CONFIRMED".equals(booking.status())) {
 *             throw new ValidationException("Flight must be in CONFIRMED status");
 *         }
 *     }
 * }
 * }</pre>
 */
public interface ActionContract {

    /**
     * Validates pre-conditions before action execution.
     *
     * <p>Pre-conditions should check:
     * <ul>
     *   <li>Required parameters are present and valid</li>
     *   <li>Business rule prerequisites are met</li>
     *   <li>State required for the operation exists</li>
     * </ul>
     *
     * <p>Throwing {@link ValidationException} will prevent action execution.
     *
     * @param action the action metadata
     * @param parameters the input parameters for the action execution
     * @throws ValidationException if pre-conditions are not met
     */
    default void validatePreConditions(ActionMetadata action, Map<String, Object> parameters)
            throws ValidationException {
        // Default: no validation
    }

    /**
     * Validates post-conditions after action execution.
     *
     * <p>Post-conditions should check:
     * <ul>
     *   <li>Result is non-null and of expected type</li>
     *   <li>Result satisfies business invariants</li>
     *   <li>Side effects were properly recorded</li>
     * </ul>
     *
     * <p>Throwing {@link ValidationException} will fail the execution even if the
     * action technically succeeded.
     *
     * @param action the action metadata
     * @param result the result returned by the action
     * @throws ValidationException if post-conditions are not met
     */
    default void validatePostConditions(ActionMetadata action, Object result)
            throws ValidationException {
        // Default: no validation
    }

    /**
     * Validates invariants that must always be true for this action instance.
     *
     * <p>Invariants should check:
     * <ul>
     *   <li>Instance state is consistent</li>
     *   <li>Required dependencies are available</li>
     *   <li>Configuration is valid</li>
     * </ul>
     *
     * @throws ValidationException if invariants are violated
     */
    default void validateInvariants() throws ValidationException {
        // Default: no validation
    }
}
