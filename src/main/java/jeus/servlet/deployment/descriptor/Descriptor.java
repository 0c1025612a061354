/*
 * Base class that holds the description, display name and icon shared by descriptor types. Each
 * setter stores its argument as given and each getter returns it, and all three start as null.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;

public class Descriptor implements Serializable {
    static final long serialVersionUID = -429512442975777119L;
    protected String description = null;
    protected String displayName = null;
    protected IconInfo icon = null;

    public void setIconInfo(IconInfo _icon) {
        icon = _icon;
    }

    public void setDisplayName(String _displayName) {
        displayName = _displayName;
    }

    public void setDescription(String _description) {
        description = _description;
    }

    public IconInfo getIconInfo() {
        return icon;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }
}
