package com.experitest.utils;

/**
 * Marks a class whose names must survive obfuscation, since they are bound by reflection (Gson) or
 * shown to callers.
 */
public @interface DontObfuscate {
}
