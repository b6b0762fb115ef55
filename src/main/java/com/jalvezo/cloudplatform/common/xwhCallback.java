/*
 * Callback that passes a single text String back to the implementer.
 */
package com.jalvezo.cloudplatform.common;

public interface xwhCallback
{
    void inputString(String text);
}
