/*
 * Checked exception holding just a message string; no cause is kept.
 */
package com.ixtaro.mapover.model;

public class AppValidationException extends Exception
{
    public AppValidationException(String message)
    {
        super(message);
    }
}
