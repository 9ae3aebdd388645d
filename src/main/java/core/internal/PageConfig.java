/*
 * A new one is built by each TemplateManager.getPageConfig call; title is empty when the page has
 * none.
 */
package core.internal;

/**
 * One page's settings from the ad config's "pages".
 */
public class PageConfig {

    public String title;
}
