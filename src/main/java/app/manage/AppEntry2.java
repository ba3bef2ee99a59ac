/*
 * Plain mutable holder for a name, a version and an enabled flag. Until set, these are null, null
 * and false, and the setters check nothing.
 */
package app.manage;

public class AppEntry2 {

    private String name;
    private String version;
    private boolean enabled;

    public String getVersion() {
        return this.version;
    }

    public String getName() {
        return this.name;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
