/*
 * Provides the single SLF4J logger, named after the mod id, that the mod's classes share.
 */
package com.ralvivel.secretbasetrainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Constants {

    public static final Logger LOGGER = LoggerFactory.getLogger("cobblemon_secret_base_trainer");

    private Constants() {
    }
}
