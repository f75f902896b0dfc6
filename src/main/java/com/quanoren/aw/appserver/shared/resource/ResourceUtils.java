/*
 * Holds the argument checks that resources run in validate. Each check throws
 * ResourceJsonException with a fixed message when its condition fails. Every check reduces to a
 * boolean and funnels into checkAssertion, so changing how failures are raised touches only that
 * method. Overloads that take a name append it to the message.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.common.base.Strings;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.util.List;

/**
 * Utility class for resource methods
 */
public final class ResourceUtils {

  /**
   * Error messages
   */
  public static final String NO_PAYLOAD_ERROR = "No Payload Specified";
  /**
   * Shared by the unnamed null check and by checkParameterValidity when no message is given.
   */
  public static final String MISSING_PARAMS_ERROR = "Missing parameters";
  /**
   * Prefix for named checks: checkMissingParameter(null, "id") throws "Missing parameter: id".
   */
  public static final String MISSING_PARAM_ERROR = "Missing parameter: ";
  public static final String MISSING_OR_EMPTY_LIST_PARAM_ERROR = "Missing or empty list parameter: ";
  public static final String MISSING_OR_EMPTY_LIST_REQUIRED_PARAM_ERROR = "Encountered missing or empty required list parameter";
  public static final String MISSING_OR_EMPTY_REQUIRED_PARAM_ERROR = "Encountered missing or empty required parameter";

  /** Private constructor */
  private ResourceUtils() {
  }

  /**
   * Got no payload. Say what?
   */
  public static void checkPayloadResult(Object parameter) throws ResourceJsonException {
    checkNullEntry(parameter, NO_PAYLOAD_ERROR);
  }

  /**
   * Missing Parameters. Say what?
   */
  public static void checkMissingParameter(Object parameter) throws ResourceJsonException {
    checkNullEntry(parameter, MISSING_PARAMS_ERROR);
  }
  public static void checkMissingParameter(Object parameter, String name) throws ResourceJsonException {
    checkNullEntry(parameter, MISSING_PARAM_ERROR + name);
  }

  /**
   * Missing or empty Parameters. Say what?
   */
  public static void checkMissingOrEmptyParameter(String parameter) throws ResourceJsonException {
    // Both null and "" fail. A blank string such as " " passes, because only emptiness is tested.
    checkAssertion(!Strings.isNullOrEmpty(parameter), MISSING_OR_EMPTY_REQUIRED_PARAM_ERROR);
  }
  public static void checkMissingOrEmptyParameter(String parameter, String name) throws ResourceJsonException {
    // Reuses the missing-parameter prefix, so an empty value named "name" reports "Missing
    // parameter: name", the same text as a null one.
    checkAssertion(!Strings.isNullOrEmpty(parameter), MISSING_PARAM_ERROR + name);
  }
  public static void checkMissingOrEmptyParameter(List< String > parameter) throws ResourceJsonException {
    // A null list or one with zero elements fails. A list holding only null or empty strings
    // passes, because its elements are not inspected.
    checkAssertion(parameter != null && !parameter.isEmpty(), MISSING_OR_EMPTY_LIST_REQUIRED_PARAM_ERROR);
  }
  public static void checkMissingOrEmptyParameter(List< String > parameter, String name) throws ResourceJsonException {
    checkAssertion(parameter != null && !parameter.isEmpty(), MISSING_OR_EMPTY_LIST_PARAM_ERROR + name);
  }

  /**
   * Parameter checks
   */
  public static void checkParameterValidity(boolean assertion) throws ResourceJsonException {
    checkAssertion(assertion, MISSING_PARAMS_ERROR);
  }
  public static void checkParameterValidity(boolean assertion, String message) throws ResourceJsonException {
    checkAssertion(assertion, message);
  }

  /**
   * Check for non null entry or throw an error
   */
  public static void checkNullEntry(Object parameter, String message) throws ResourceJsonException {
    checkAssertion(parameter != null, message);
  }

  /**
   * Throw a ResourceJsonException with the given message if the assertion does not hold
   */
  public static void checkAssertion(boolean assertion, String message) throws ResourceJsonException {
    // Does nothing when the assertion holds; otherwise it throws with the message unchanged.
    if (!assertion) {
      throw new ResourceJsonException(message);
    }
  }

}
