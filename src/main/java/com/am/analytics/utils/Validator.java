package com.am.analytics.utils;

/**
 * A parsed config that can tell whether it holds what the analytics need.
 */
public interface Validator {
    boolean validate();
}
