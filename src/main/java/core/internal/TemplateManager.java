/*
 * Keeps the two config objects from the latest ad config and answers lookups from them. load
 * replaces both objects, so a later config fully overrides earlier templates and pages.
 */
package core.internal;

import org.json.JSONObject;

/**
 * The ad config's "templates" (task name -> template number the offer page shows) and
 * "pages" (page name -> {"title"}).
 */
public class TemplateManager {

    private static final TemplateManager instance = new TemplateManager();

    private JSONObject templates = new JSONObject();
    private JSONObject pages = new JSONObject();

    public static TemplateManager getInstance() {
        return instance;
    }

    public void load(JSONObject templates, JSONObject pages) {
        // A null section becomes an empty object, so lookups never hit null.
        this.templates = templates != null ? templates : new JSONObject();
        this.pages = pages != null ? pages : new JSONObject();
    }

    public int getTemplate(String name) {
        // optInt gives 0 for a missing or non-numeric entry and converts numeric strings, so "3"
        // gives 3.
        return templates.optInt(name);
    }

    public PageConfig getPageConfig(String name) {
        JSONObject page = pages.optJSONObject(name);
        if (page == null) {
            // Returns null when the page is missing or is not an object.
            return null;
        }
        PageConfig pageConfig = new PageConfig();
        pageConfig.title = page.optString("title");
        return pageConfig;
    }
}
