/*
 * A plain holder of one app's audience fields, all kept as unchecked strings.
 */
package app.remoteconfig;

/** One synseed info: an app's audience. */
public class AppDemographic {
    public String pkgName;
    public String category;
    public String tags;
    public String ages;
    public String sex;
}
