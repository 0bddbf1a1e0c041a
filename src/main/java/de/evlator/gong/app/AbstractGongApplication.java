package de.evlator.gong.app;

/**
 * Application base of the gong EPG apps (TV guide apps on the gong feed); the common setup lives
 * in AbstractApplication.
 */
public abstract class AbstractGongApplication extends AbstractApplication {
}
